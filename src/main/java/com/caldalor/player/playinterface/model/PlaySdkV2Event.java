/*
 * An event whose toJson wraps the payload given to setData under the name "playsdkv2". The raw
 * BaseEvent type lets any EventData be set.
 */
package com.caldalor.player.playinterface.model;

public class PlaySdkV2Event extends BaseEvent{
    public PlaySdkV2Event() {
        super("playsdkv2");
    }
}
