/*
 * Binder interface for getting an identifier from another process, given a package name, a
 * signature and a type string. asInterface returns a local implementation when the binder has one
 * under the descriptor. Otherwise it wraps the binder in OpenIdProxy. The proxy writes the token
 * and then the three strings in order, sends transaction code 1 and reads one string back.
 */
package app.deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenIdService
  extends IInterface
{
  String getOpenId(String packageName, String signature, String type);
  
  abstract class OpenIdStub
    extends Binder
    implements OpenIdService
  {
    public static OpenIdService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.heytap.openid.IOpenID");
      if ((localInterface != null) && ((localInterface instanceof OpenIdService))) {
        return (OpenIdService)localInterface;
      }
      return new OpenIdProxy(binder);
    }
    
    public static final class OpenIdProxy
      implements OpenIdService
    {
      public IBinder remote;
      
      public OpenIdProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      @Override
      public final IBinder asBinder()
      {
        return this.remote;
      }
      
      @Override
      public final String getOpenId(String packageName, String signature, String type)
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // When the remote call fails, the result is an empty string.
        String result = "";
        try
        {
          try
          {
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            // These writes fix the wire order of the arguments; reordering them changes which
            // value the service receives as which argument.
            data.writeString(packageName);
            data.writeString(signature);
            data.writeString(type);
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            // If the service wrote a null string, readString returns null, and that null replaces
            // the empty default.
            result = reply.readString();
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
          // The value is returned inside the outer try, so the finally still recycles both parcels
          // after the result is chosen.
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
