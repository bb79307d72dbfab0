// Stand-in for a phone vendor's push SDK (com.heytap.mcssdk): this device's registration id is
// the system property heytap.regId, "" where none.
package com.heytap.mcssdk;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public String getRegisterID() {
        return System.getProperty("heytap.regId", "");
    }
}
