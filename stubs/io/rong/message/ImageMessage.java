// Stand-in for the IM SDK: an image message's content; the image is read from its local uri when it
// is sent.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
    private final Uri localUri;

    public ImageMessage(Uri localUri) {
        this.localUri = localUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    @Override
    public String getObjectName() {
        return "RC:ImageMsg";
    }
}
