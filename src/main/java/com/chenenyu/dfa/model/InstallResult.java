/*
 * Builds the two reply maps. Callers read "success" first; only the failure map has a "message"
 * key.
 */
package com.chenenyu.dfa.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply to installPatch, as a map that the Flutter codec carries.
 */
public final class InstallResult {

    public static Map<String, Object> success() {
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    public static Map<String, Object> failure(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        // A null message is stored as a null value under "message".
        result.put("message", message);
        return result;
    }
}
