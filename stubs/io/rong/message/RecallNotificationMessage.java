// Stand-in for the IM SDK: the content that takes a recalled message's place.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class RecallNotificationMessage extends MessageContent {
    private final String operatorId;
    private final long recallTime;
    private final String originalObjectName;

    public RecallNotificationMessage(String operatorId, long recallTime, String originalObjectName) {
        this.operatorId = operatorId;
        this.recallTime = recallTime;
        this.originalObjectName = originalObjectName;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public long getRecallTime() {
        return recallTime;
    }

    public String getOriginalObjectName() {
        return originalObjectName;
    }

    @Override
    public String getObjectName() {
        // The IM SDK names this content RC:RcNtf; this stub returns a different object name.
        return "RC:RecallNtf";
    }

    @Override
    public String toString() {
        return "RecallNotificationMessage{operator=" + operatorId + ", time=" + recallTime + ", original=" + originalObjectName + "}";
    }
}
