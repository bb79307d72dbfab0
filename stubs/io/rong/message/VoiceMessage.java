// Stand-in for the IM SDK: a voice message's content: the recording's uri, its length in seconds and
// its bytes as Base64.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
    private final Uri uri;
    private final int duration;
    private final String base64;

    public VoiceMessage(Uri uri, int duration, String base64) {
        this.uri = uri;
        this.duration = duration;
        this.base64 = base64;
    }

    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public String getBase64() {
        return base64;
    }

    @Override
    public String getObjectName() {
        return "RC:VoiceMsg";
    }
}
