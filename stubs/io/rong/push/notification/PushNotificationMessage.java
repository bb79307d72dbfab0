// Stand-in for the IM SDK's push part: a notification to show for a message.
package io.rong.push.notification;

import io.rong.push.RongPushClient;

public class PushNotificationMessage {
    public enum PushSourceType {LOCAL_MESSAGE}

    /**
     * Only pushTitle, pushContent, pushData and targetId can be read back in this stub; the SDK's
     * class also has getters for the other fields set here.
     */
    private RongPushClient.ConversationType conversationType;
    private String pushTitle;
    private String pushContent;
    private String pushData;
    private String objectName;
    private String targetId;
    private String targetUserName;
    private long receivedTime;
    private PushSourceType sourceType;

    public void setConversationType(RongPushClient.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setPushTitle(String pushTitle) {
        this.pushTitle = pushTitle;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    public String getPushContent() {
        return pushContent;
    }

    public void setPushData(String pushData) {
        this.pushData = pushData;
    }

    public String getPushData() {
        return pushData;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public void setSourceType(PushSourceType sourceType) {
        this.sourceType = sourceType;
    }
}
