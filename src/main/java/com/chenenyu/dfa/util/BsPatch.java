/*
 * Runs jbsdiff into an in-memory buffer, so the old bytes, the patch and the result are all held
 * in memory at once.
 */
package com.chenenyu.dfa.util;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;

/**
 * Applies a bsdiff patch to the old bytes.
 */
public class BsPatch {

    public static byte[] patch(byte[] old, byte[] patch) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Patch.patch(old, patch, out);
        return out.toByteArray();
    }
}
