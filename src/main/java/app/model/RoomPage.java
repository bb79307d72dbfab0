/*
 * Plain holder pairing a version number with one page of pad entries.
 */
package app.model;

import com.caldalor.player.interactivegame.model.PadControlInfo;

import java.util.List;

/**
 * A page of the channel's control pads.
 */
public class RoomPage {
    public int version;
    public List<PadControlInfo> items;
}
