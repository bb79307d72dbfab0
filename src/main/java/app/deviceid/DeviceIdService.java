/*
 * Defines a Binder interface for asking another process for a device identifier, in the usual stub
 * and proxy form. asInterface turns an IBinder into a DeviceIdService: it returns the in-process
 * object when the binder holds one, and otherwise wraps the binder in a proxy that marshals each
 * call. The proxy sends transaction code 1 with only the interface token and reads one string
 * back.
 */
package app.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService
  extends IInterface
{
  String getDeviceId();
  
  public static abstract class DeviceIdStub
    extends Binder
    implements DeviceIdService
  {
    public static DeviceIdService asInterface(IBinder binder)
    {
      if (binder != null)
      {
        // The same descriptor is written as the interface token in getDeviceId, so both sides of
        // the call agree on it.
        IInterface localInterface = binder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
        if ((localInterface != null) && ((localInterface instanceof DeviceIdService))) {
          return (DeviceIdService)localInterface;
        }
        return new DeviceIdProxy(binder);
      }
      // A null binder gives null, so callers must check before calling getDeviceId.
      return null;
    }
    
    static final class DeviceIdProxy
      implements DeviceIdService
    {
      private IBinder remote;
      
      DeviceIdProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      @Override
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final String getDeviceId()
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
          this.remote.transact(1, data, reply, 0);
          // Rethrows an exception the service recorded in the reply; the catch below handles only
          // RemoteException.
          reply.readException();
          return reply.readString();
        }
        catch (RemoteException e)
        {
          e.printStackTrace();
          // A failed transaction yields an empty string, not null, so failure and an empty id look
          // alike to callers.
          return "";
        }
        finally
        {
          // Both parcels are recycled on every path, including the return from the catch.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
