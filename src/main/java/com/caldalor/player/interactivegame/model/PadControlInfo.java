/*
 * Parses a user id and a list of positions from JSON. A missing userId throws unchecked through
 * sneakyThrow, and if positionList is absent, positions stays as it was.
 */
package com.caldalor.player.interactivegame.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PadControlInfo {

    public String userId;
    public List<Integer> positions;

    public PadControlInfo parse(JSONObject json){
        try {
            userId = json.getString("userId");
            JSONArray array = json.optJSONArray("positionList");
            if(array != null){
                positions = new ArrayList<>(array.length());
                for(int i=0;i<array.length();i++){
                    // Empty-string elements are dropped, and the rest go through optInt, which
                    // yields 0 for anything it cannot read as a number. For example,
                    // [1,"","x","4"] becomes [1,0,4].
                    if (!TextUtils.isEmpty(array.optString(i))) {
                        positions.add(array.optInt(i));
                    }
                }
            }
            return this;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public List<Integer> getPositions() {
        return positions;
    }

    public String getUserId() {
        return userId;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
