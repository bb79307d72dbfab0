/*
 * A Parcelable pair of queue id and queue URL, so the value can pass through an Android Parcel,
 * for example in an Intent extra. writeToParcel writes the id and then the URL, and the Parcel
 * constructor reads them back in the same order. The two must stay in step, or the values come
 * back swapped or misread.
 */
package com.caldalor.player.playinterface.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PlayQueueInfo implements Parcelable {
    /**
     * Android rebuilds instances through this static CREATOR, which must stay public and named
     * CREATOR.
     */
    public static final Creator<PlayQueueInfo> CREATOR = new Creator<PlayQueueInfo>() {
        @Override
        public PlayQueueInfo createFromParcel(Parcel in) {
            return new PlayQueueInfo(in);
        }

        @Override
        public PlayQueueInfo[] newArray(int size) {
            return new PlayQueueInfo[size];
        }
    };
    private String queueId;
    private String queueUrl;

    public PlayQueueInfo(String queueId, String queueUrl) {
        this.queueId = queueId;
        this.queueUrl = queueUrl;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(queueId);
        dest.writeString(queueUrl);
    }

    protected PlayQueueInfo(Parcel in) {
        queueId = in.readString();
        queueUrl = in.readString();
    }
}
