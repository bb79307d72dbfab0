/*
 * Builds device identifiers: screen resolution, a carrier code from the IMSI, a persistent uid,
 * the network MAC, the IMEI and the MD5 of an app signature. Most getters first check the
 * SharedPreferences held by PrefsManager and store what they compute, so later calls reuse the
 * stored value. getUid draws on getImei, the Wi-Fi MAC and shuffleAndMerge. Each getUid call ends
 * in saveUid, which writes the uid both to preferences and to a file that getUid reads back.
 */
package app.play.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class DeviceInfo
{
    // Swaps bytes of the first string around and inserts the bytes of the second one.
    public static String shuffleAndMerge(String text, String timestamp) {
        // Bytes use the platform default charset, and the result is rebuilt with the same charset;
        // for ASCII input such as hex or Base64 each character is one byte.
        byte[] bytes = text.getBytes();
        int length = bytes.length;
        int halfLength = length / 2;
        int swapCount = 0;
        // halfLength is rounded up when halved, so for length 8 the first loop makes two swaps and
        // the second makes two more.
        if ((halfLength % 2) == 0) {
            swapCount = halfLength / 2;
        } else {
            swapCount = halfLength / 2 + 1;
        }
        // For "abcdefgh" (halfLength 4, partner = 2i + 4) this pass swaps 0↔4 and 1↔6, giving
        // "egcdafbh". For odd lengths the partner moves one further, so the middle byte is
        // skipped.
        for (int i = 0; i < swapCount; i++) {
            int partner = 0;
            int index = i;
            if ((length % 2) == 0) {
                partner = i * 2 + halfLength;
            } else {
                partner = i * 2 + halfLength + 1;
            }
            byte tmp = 0;
            tmp = bytes[index];
            bytes[index] = bytes[partner];
            bytes[partner] = tmp;
        }
        // Continuing the example, index 2 swaps with 7 and index 3 with 5, turning "egcdafbh" into
        // "eghfadbc".
        for (int i = 0; i < (halfLength - swapCount); i++) {
            int partner = length - i * 2 - 1;
            int index = swapCount + i;
            byte tmp = 0;
            tmp = bytes[index];
            bytes[index] = bytes[partner];
            bytes[partner] = tmp;
        }
        byte[] timestampBytes = timestamp.getBytes();
        int timestampLength = timestampBytes.length;
        ArrayList<Byte> mergedBytes = new ArrayList<Byte>();
        for (int i = 0; i < bytes.length; i++) {
            mergedBytes.add(bytes[i]);
        }
        // Insert positions fall as the list grows, so timestamp bytes interleave backwards from
        // the end: "eghfadbc" with "12" becomes "eghfadb2c1". Bytes past the text length go to the
        // front in reverse, so empty text yields the reversed timestamp.
        for (int i = 0; i < timestampLength; i++) {
            if (i < length) {
                mergedBytes.add(length - i, timestampBytes[i]);
            } else {
                mergedBytes.add(0, timestampBytes[i]);
            }
        }
        byte[] merged = new byte[mergedBytes.size()];
        for (int i = 0; i < mergedBytes.size(); i++) {
            merged[i] = mergedBytes.get(i).byteValue();
        }
        return new String(merged);
    }

    /**
     * Returns width x height in pixels, such as "1080x2340". It is computed once from the display
     * metrics and then served from the "resolution" preference, so later display changes are not
     * seen.
     */
    public static String getResolution(Context context) {
        context = context.getApplicationContext();
        SharedPreferences sharePref = PrefsManager.getInstance(context).prefs;

        String resolution = sharePref.getString("resolution", "");
        if (!TextUtils.isEmpty(resolution)) {
            return resolution;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        resolution = dm.widthPixels + "x" + dm.heightPixels;
        sharePref.edit().putString("resolution", resolution).apply();
        return resolution;
    }

    // Maps the IMSI prefix (MCC + MNC) to a carrier code, 0 when unknown.
    public static int getOperator(Context context) {
        try {
            String imsi = null;
            context = context.getApplicationContext();
            SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;

            try {
                // An empty cached IMSI triggers a fresh lookup. A null subscriber id is stored as
                // "", so the lookup repeats on each call. Exceptions here are swallowed and leave
                // the cached "" in place.
                imsi = sharedPrefs.getString("imsi", "");
                if (TextUtils.isEmpty(imsi)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String subscriberId = telephonyManager.getSubscriberId();
                    imsi = subscriberId != null ? subscriberId : "";
                    sharedPrefs.edit().putString("imsi", imsi).apply();
                }
            } catch (Exception ignore) {
            }

            // Codes depend only on the first five digits: an IMSI starting 46001 returns 2, and an
            // empty or unlisted one returns 0.
            if (imsi != null) {
                if (imsi.startsWith("46000") || imsi.startsWith("46002")
                    || imsi.startsWith("46007") || imsi.startsWith("46020")) {
                    return 1;
                } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                    return 2;
                } else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
                    return 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Looks for the uid in the preference, then in the first line of the file, then generates one.
     * The result always goes through saveUid, so both stores are rewritten on every call.
     */
    public static String getUid(Context context) {
        SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;
        String uid = sharedPrefs.getString("uid", "");

        if (TextUtils.isEmpty(uid)) {
            try {
                File file = new File("/data/local/tmp/liveRoomDemo");
                if (file.exists() && file.length() > 0) {
                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    uid = reader.readLine();
                    reader.close();
                }
            } catch (Exception ignore) {
            }
        }

        if (TextUtils.isEmpty(uid)) {
            String base64Id = null;
            String imei = getImei(context);
            String netmac = null;
            try {
                // This MAC has its colons removed, unlike the colon-separated form getNetMac
                // returns.
                netmac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress().replace(":", "");
            } catch (Exception e) {
                e.printStackTrace();
                netmac = null;
            }

            // Without both IMEI and MAC, a random 32-char hex UUID is used instead, so that uid
            // cannot be rebuilt later.
            if (TextUtils.isEmpty(imei) || TextUtils.isEmpty(netmac)) {
                uid = shuffleAndMerge(UUID.randomUUID().toString().replace("-", "").toLowerCase(), String.valueOf(System.currentTimeMillis()));
            } else {
                // A 15-character IMEI and a 12-digit MAC make 27 bytes, which Base64 encodes to 36
                // characters before the current-time digits are merged in.
                base64Id = Base64.encodeToString((imei + netmac).trim().getBytes(), Base64.NO_WRAP);
                uid = shuffleAndMerge(base64Id, String.valueOf(System.currentTimeMillis()));
            }
        }

        saveUid(context, uid);
        return uid;
    }

    /**
     * Blank uids are ignored. The trimmed value is stored in preferences before the file is
     * written, so a file that cannot be opened still leaves the preference set; all other failures
     * are swallowed.
     */
    public static void saveUid(Context context, String uid) {
        try {
            if (TextUtils.isEmpty(uid) || uid.trim().length() <= 0) {
                return;
            }

            uid = uid.trim();
            SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;
            sharedPrefs.edit().putString("uid", uid).apply();

            try {
                // Overwrites the file with no newline, so getUid's readLine gets back exactly this
                // uid.
                FileOutputStream out = new FileOutputStream("/data/local/tmp/liveRoomDemo");
                out.write(uid.getBytes());
                out.flush();
                out.close();
            } catch (FileNotFoundException ignore) {
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    /**
     * Hashes only the first signing certificate into 32 lowercase hex characters. It returns null
     * if the package lookup fails or there are no signatures, and "" if hashing fails.
     */
    public static String getSignatureMd5(Context context, String packageName) {
        PackageInfo info;
        byte[] signature;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length <= 0) {
                return null;
            }
            signature = info.signatures[0].toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(signature);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                // Masking turns a negative byte such as -1 into 255, written as "ff".
                int value = md5[i] & 0xFF;
                if (value < 16) {
                    buffer.append("0");
                }
                buffer.append(Integer.toHexString(value));
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Returns the cached MAC if isValidMac accepts it; otherwise scans interfaces. The loop does
     * not stop at a match, so if both wlan0 and eth0 have an address, the one enumerated last
     * wins. Only a valid result is cached; null or invalid ones are looked up again next call.
     */
    public static String getNetMac(Context context) {
        String netMac = null;
        SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;
        netMac = sharedPrefs.getString("netmac", "");
        if (isValidMac(netMac)) {
            return netMac;
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            NetworkInterface networkInterface;
            while (interfaces.hasMoreElements()) {
                networkInterface = interfaces.nextElement();
                if ("wlan0".equals(networkInterface.getName()) || "eth0".equals(networkInterface.getName())) {
                    byte[] addr = networkInterface.getHardwareAddress();
                    if (addr != null) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 0; i < addr.length; i++) {
                            // Turns the signed byte into 0..255. Bytes are zero-padded, so
                            // 0x0A becomes "0a".
                            int b = addr[i];
                            if (b < 0) {
                                b += 256;
                            }
                            if (b < 16) {
                                buf.append("0");
                            }
                            buf.append(Integer.toHexString(b));
                            if (i != addr.length - 1) {
                                buf.append(":");
                            }
                        }
                        netMac = buf.toString();
                    }
                }
            }
        } catch (Exception ignore) {
        }

        if (isValidMac(netMac)) {
            sharedPrefs.edit().putString("netmac", netMac).apply();
        }

        return netMac;
    }

    /**
     * Rejects null, empty and the fixed 02:00:00:00:00:00 value; any other string passes without a
     * format check.
     */
    public static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        } else if ("02:00:00:00:00:00".equals(mac) || "02:00:00:00:00:00".equals(mac)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns "" when the lookup throws and null when the device id is null. A shorter id is
     * trimmed and padded with zeros to 15 characters: "12345678901234" becomes "123456789012340".
     * Longer ids come back untrimmed.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception ignore) {
        }
        if (!TextUtils.isEmpty(imei) && imei.trim().length() < 15) {
            int length = 15 - imei.trim().length();
            imei = imei.trim();
            for (int i = 0; i < length; i++) {
                imei += "0";
            }
        }
        return imei;
    }
}
