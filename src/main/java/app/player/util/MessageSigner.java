/*
 * Seals a request message with AES-GCM for the server, as described below.
 */
package app.player.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求消息加密 (encrypt=2): AES-GCM under the SHA-256 of the app secret, with createTime as the
 * authenticated data. msg is Base64(12-byte IV + ciphertext + tag), so the server recovers the
 * raw message and its check fails for another secret or another createTime.
 */
public class MessageSigner {

    public static String encrypt(String appSecret, long createTime, String raw) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, so any secret gives an AES-256 key; a null secret throws
        // here.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(appSecret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        // A fresh random IV on every call, so the same input never encrypts to the same text
        // twice.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The AAD must be given before doFinal; the server must feed the same decimal createTime
        // string or its tag check fails.
        cipher.updateAAD(String.valueOf(createTime).getBytes(StandardCharsets.UTF_8));
        // With a 128-bit tag, doFinal returns the ciphertext followed by 16 tag bytes.
        byte[] sealed = cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8));
        byte[] msg = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, msg, 0, iv.length);
        System.arraycopy(sealed, 0, msg, iv.length, sealed.length);
        // A 5-byte message gives 12 + 5 + 16 = 33 bytes, which encode to 44 Base64 characters;
        // NO_WRAP keeps out line breaks.
        return Base64.encodeToString(msg, Base64.NO_WRAP);
    }
}
