/*
 * Reads userId and userListVersion with opt lookups, so missing keys yield an empty string and 0
 * instead of throwing.
 */
package com.caldalor.player.interactivegame.model;

import org.json.JSONObject;

public class UserListInfo {
    public String userId;

    public int userListVersion;

    public UserListInfo parse(JSONObject json) {
        userId = json.optString("userId");
        userListVersion = json.optInt("userListVersion");
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public int getUserListVersion() {
        return userListVersion;
    }
}
