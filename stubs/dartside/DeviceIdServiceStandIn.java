// Stand-in for the device's vendor id service (the OpenID service that app.deviceid's proxy calls):
// a device is a host, so this binder answers the proxy's transaction with an id made from the
// device's ANDROID_ID and the calling package.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DeviceIdServiceStandIn extends Binder {
    private static final String DESCRIPTOR = "com.heytap.openid.IOpenID";
    private final String androidId;

    private DeviceIdServiceStandIn(String androidId) {
        this.androidId = androidId;
    }

    static void install(Application app) {
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE").setPackage("com.heytap.openid");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"),
                new DeviceIdServiceStandIn(androidId));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        String packageName = data.readString();
        data.readString();
        String type = data.readString();
        String id = UUID.nameUUIDFromBytes((type + ":" + androidId + ":" + packageName)
                .getBytes(StandardCharsets.UTF_8)).toString();
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}
