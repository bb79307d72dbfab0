/*
 * Reads one file entry from JSON. Missing keys give "" for name and md5 and false for patch,
 * through the opt getters' defaults.
 */
package com.chenenyu.dfa.model;

import org.json.JSONObject;

/**
 * One entry of a patch's files: a plain file, or a bsdiff patch against the same file of the
 * base apk whose result must have the given md5.
 */
public class PatchFile {
    private final String name;
    private final boolean patch;
    private final String md5;

    public PatchFile(JSONObject json) {
        name = json.optString("name");
        patch = json.optBoolean("patch");
        md5 = json.optString("md5");
    }

    public String getName() {
        return name;
    }

    public boolean isPatch() {
        return patch;
    }

    public String getMd5() {
        return md5;
    }
}
