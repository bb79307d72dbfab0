/*
 * Parses a game descriptor JSON into a package name, an online time, and a map from position to
 * pad code along with the positions in array order. parse fills the fields of this instance and
 * returns it. A missing id, name, packageName or onlineTime makes it throw the JSONException
 * unchecked through sneakyThrow, while a bad entry in padCodeList is skipped on its own.
 */
package com.caldalor.player.interactivegame.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    public String packageName;
    public long onlineTime;
    public HashMap<Integer, String> padCodes;
    public ArrayList<Integer> positions;

    public long getOnlineTime() {
        return onlineTime;
    }

    public GameInfo parse(JSONObject json){
        try {
            // id and name are not kept, but must be present
            json.getLong("id");
            json.getString("name");
            packageName = json.getString("packageName");
            onlineTime = json.getLong("onlineTime");
            // padCodeList is optional. When it is absent, padCodes and positions keep their
            // earlier values, which are null on a new object, and startPlay-style callers must
            // allow for that.
            JSONArray array = json.optJSONArray("padCodeList");
            if(array != null){
                padCodes = new HashMap<>(array.length());
                positions = new ArrayList<>(array.length());
                for(int i=0;i<array.length();i++){
                    JSONObject item = array.optJSONObject(i);
                    if(item != null){
                        // An entry that lacks an int position or a padCode is logged and skipped.
                        // A duplicate position keeps the last pad code in the map, but the
                        // position appears twice in the positions list.
                        try {
                            int position = item.getInt("position");
                            String padCode = item.getString("padCode");
                            padCodes.put(position, padCode);
                            positions.add(position);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            return this;
        } catch (JSONException e) {
            // sneakyThrow always throws, and the throw keyword only satisfies the compiler's
            // return check.
            throw sneakyThrow(e);
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public HashMap<Integer, String> getPadCodes() {
        return padCodes;
    }

    public ArrayList<Integer> getPositions() {
        return positions;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
