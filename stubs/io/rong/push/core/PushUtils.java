// Stand-in for the IM SDK's push part: reads a vendor notification's content as the IM's push, a
// JSON object {"im":{"targetId":…,"pushContent":…,"pushData":…}}; null for any other content.
package io.rong.push.core;

import org.json.JSONObject;

import io.rong.push.notification.PushNotificationMessage;

public class PushUtils {
    public static PushNotificationMessage transformToPushMessage(String content) {
        JSONObject im;
        try {
            im = new JSONObject(content).optJSONObject("im");
        } catch (Exception e) {
            return null;
        }
        if (im == null) {
            return null;
        }
        PushNotificationMessage message = new PushNotificationMessage();
        message.setTargetId(im.optString("targetId", null));
        message.setPushContent(im.optString("pushContent", null));
        message.setPushData(im.optString("pushData", null));
        return message;
    }
}
