/*
 * Plain holder pairing a version number with one page of user entries.
 */
package app.model;

import com.caldalor.player.interactivegame.model.UserListInfo;

import java.util.List;

/**
 * A page of the channel's users.
 */
public class GamePage {
    public int version;
    public List<UserListInfo> items;
}
