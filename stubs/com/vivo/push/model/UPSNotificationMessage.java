// Stand-in for a phone vendor's push SDK (com.vivo.push): a clicked notification's content and
// skip content.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String content;
    private final String skipContent;

    public UPSNotificationMessage(String content, String skipContent) {
        this.content = content;
        this.skipContent = skipContent;
    }

    public String getContent() {
        return content;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
