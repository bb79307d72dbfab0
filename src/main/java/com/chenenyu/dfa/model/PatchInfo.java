/*
 * Parses a patch description from JSON and writes it back with the same keys, so a stored copy
 * reads back through the same constructor. version and appVersionCode are required, and the
 * constructor throws JSONException without them. The other keys are optional, and setPath and
 * setInstallTime fill in the install facts.
 */
package com.chenenyu.dfa.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A patch as its manifest.json describes it; once installed it also holds its directory and
 * install time, and is stored in the same JSON form.
 */
public class PatchInfo {
    private final String name;
    private final String version;
    private final int appVersionCode;
    private final List<PatchFile> files;
    private String path;
    private long installTime;

    public PatchInfo(JSONObject json) throws JSONException {
        name = json.optString("name");
        version = json.getString("version");
        appVersionCode = json.getInt("appVersionCode");
        JSONArray array = json.optJSONArray("files");
        // Without a "files" array the list is null, and getFiles returns null too.
        files = array == null ? null : new ArrayList<PatchFile>();
        for (int i = 0; array != null && i < array.length(); i++) {
            files.add(new PatchFile(array.getJSONObject(i)));
        }
        // isNull is true both when the key is missing and when it holds JSON null, so either gives
        // a null path.
        path = json.isNull("path") ? null : json.getString("path");
        // A missing install time reads as 0.
        installTime = json.optLong("installTime");
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public List<PatchFile> getFiles() {
        return files;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public String toJson() {
        List<Object> fileList = new ArrayList<>();
        // A null file list is written as an empty array, so after a round trip getFiles returns an
        // empty list, not null.
        for (int i = 0; files != null && i < files.size(); i++) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("name", files.get(i).getName());
            file.put("patch", files.get(i).isPatch());
            file.put("md5", files.get(i).getMd5());
            fileList.add(file);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", name);
        json.put("version", version);
        json.put("appVersionCode", appVersionCode);
        json.put("files", fileList);
        json.put("path", path);
        json.put("installTime", installTime);
        return new JSONObject(json).toString();
    }
}
