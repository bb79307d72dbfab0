/*
 * An event whose toJson wraps the payload given to setData under the name "playv2".
 */
package com.caldalor.player.playinterface.model;

public class PlayV2Event extends BaseEvent{

    public PlayV2Event() {
        super("playv2");
    }
}
