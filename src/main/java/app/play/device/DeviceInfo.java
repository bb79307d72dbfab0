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
    public static String shuffleAndMerge(String massStr, String timesStamp) {
        byte[] glatStrByte = massStr.getBytes();
        int packageLength = glatStrByte.length;
        int judgeSize = packageLength / 2;
        int turneTimes = 0;
        // judgeSize is rounded up when halved, so for length 8 the first loop makes two swaps and
        // the second makes two more.
        if ((judgeSize % 2) == 0) {
            turneTimes = judgeSize / 2;
        } else {
            turneTimes = judgeSize / 2 + 1;
        }
        for (int i = 0; i < turneTimes; i++) {
            int turnPosition = 0;
            int turnPositionTmp = i;
            // For odd lengths the partner index moves one further right, leaving the middle byte
            // in place during these swaps.
            if ((packageLength % 2) == 0) {
                turnPosition = i * 2 + judgeSize;
            } else {
                turnPosition = i * 2 + judgeSize + 1;
            }
            byte tmp = 0;
            tmp = glatStrByte[turnPositionTmp];
            glatStrByte[turnPositionTmp] = glatStrByte[turnPosition];
            glatStrByte[turnPosition] = tmp;
        }
        for (int i = 0; i < (judgeSize - turneTimes); i++) {
            int turnTo = packageLength - i * 2 - 1;
            int turnToTmp = turneTimes + i;
            byte tmp = 0;
            tmp = glatStrByte[turnToTmp];
            glatStrByte[turnToTmp] = glatStrByte[turnTo];
            glatStrByte[turnTo] = tmp;
        }
        byte[] time2Byte = timesStamp.getBytes();
        int time2ByteLength = time2Byte.length;
        ArrayList<Byte> finHostNameByteArray = new ArrayList<Byte>();
        for (int i = 0; i < glatStrByte.length; i++) {
            finHostNameByteArray.add(glatStrByte[i]);
        }
        for (int i = 0; i < time2ByteLength; i++) {
            // Each insert shifts later bytes right, so the second string comes out interleaved
            // near the end. Bytes beyond the first string's length are put at the front, in
            // reverse order.
            if (i < packageLength) {
                finHostNameByteArray.add(packageLength - i, time2Byte[i]);
            } else {
                finHostNameByteArray.add(0, time2Byte[i]);
            }
        }
        byte[] finHostNameByte = new byte[finHostNameByteArray.size()];
        for (int i = 0; i < finHostNameByteArray.size(); i++) {
            finHostNameByte[i] = finHostNameByteArray.get(i).byteValue();
        }
        return new String(finHostNameByte);
    }

    /**
     * Computed once as "widthxheight", e.g. "1080x1920", then always read from prefs, even if the
     * display reports other sizes later.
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
            String IMSI = null;
            context = context.getApplicationContext();
            SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;

            try {
                // An empty stored value counts as missing, so a device without an IMSI is queried
                // again on every call.
                IMSI = sharedPrefs.getString("imsi", "");
                if (TextUtils.isEmpty(IMSI)) {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    String strIMSI = telephonyManager.getSubscriberId();
                    IMSI = strIMSI != null ? strIMSI : "";
                    sharedPrefs.edit().putString("imsi", IMSI).apply();
                }
            } catch (Exception ignore) {
            }

            // Any failure, including a missing telephony service, gives 0.
            if (IMSI != null) {
                if (IMSI.startsWith("46000") || IMSI.startsWith("46002")
                    || IMSI.startsWith("46007") || IMSI.startsWith("46020")) {
                    return 1;
                } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {
                    return 2;
                } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")) {
                    return 3;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Order: stored uid, then the first line of the shared file, then a newly generated one. The
     * result is saved on every call, including the file copy.
     */
    public static String getUid(Context context) {
        SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;
        String ID = sharedPrefs.getString("uid", "");

        if (TextUtils.isEmpty(ID)) {
            try {
                File file = new File("/data/local/tmp/liveRoomDemo");
                if (file.exists() && file.length() > 0) {
                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    ID = reader.readLine();
                    reader.close();
                }
            } catch (Exception ignore) {
            }
        }

        if (TextUtils.isEmpty(ID)) {
            String base64ID = null;
            String imei = getImei(context);
            String netmac = null;
            try {
                netmac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress().replace(":", "");
            } catch (Exception e) {
                e.printStackTrace();
                netmac = null;
            }

            // Without both IMEI and MAC, a random 32-char hex UUID is used instead, so that ID
            // cannot be rebuilt later.
            if (TextUtils.isEmpty(imei) || TextUtils.isEmpty(netmac)) {
                ID = shuffleAndMerge(UUID.randomUUID().toString().replace("-", "").toLowerCase(), String.valueOf(System.currentTimeMillis()));
            } else {
                base64ID = Base64.encodeToString((imei + netmac).trim().getBytes(), Base64.NO_WRAP);
                ID = shuffleAndMerge(base64ID, String.valueOf(System.currentTimeMillis()));
            }
        }

        saveUid(context, ID);
        return ID;
    }

    public static void saveUid(Context context, String ID) {
        try {
            // Empty or whitespace-only IDs are not stored.
            if (TextUtils.isEmpty(ID) || ID.trim().length() <= 0) {
                return;
            }

            ID = ID.trim();
            SharedPreferences sharedPrefs = PrefsManager.getInstance(context).prefs;
            sharedPrefs.edit().putString("uid", ID).apply();

            // A failed file write is ignored; the prefs copy is already applied.
            try {
                FileOutputStream out = new FileOutputStream("/data/local/tmp/liveRoomDemo");
                out.write(ID.getBytes());
                out.flush();
                out.close();
            } catch (FileNotFoundException ignore) {
            }
        } catch (Exception ignore) {
            // ignore
        }

    }

    /**
     * Returns null when the package or its signatures can't be read. Returns "" when hashing
     * fails. Otherwise it returns 32 lower-case hex characters for the first signature only.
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
            MessageDigest sign = MessageDigest.getInstance("MD5");
            byte[] md5 = sign.digest(signature);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < md5.length; i++) {
                int value = md5[i] & 0xFF;
                // Pads values below 16 to two digits, e.g. 0x0A gives "0a".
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
                // If both wlan0 and eth0 have addresses, the one enumerated last wins because the
                // loop doesn't stop.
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

        // Only a usable address is cached; the placeholder or null is still returned, just not
        // stored.
        if (isValidMac(netMac)) {
            sharedPrefs.edit().putString("netmac", netMac).apply();
        }

        return netMac;
    }

    public static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        } else if ("02:00:00:00:00:00".equals(mac) || "02:00:00:00:00:00".equals(mac)) {
            return false;
        } else {
            return true;
        }
    }

    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception ignore) {
        }
        // IDs shorter than 15 characters are trimmed and right-padded with '0', e.g. 14 characters
        // get one '0'. A null from getDeviceId is returned unchanged.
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
