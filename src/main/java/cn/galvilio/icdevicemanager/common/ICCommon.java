package cn.galvilio.icdevicemanager.common;

import org.json.JSONObject;

import java.util.Map;

public class ICCommon {

    public static double ceil(double value) {
        return Math.ceil(value);
    }

    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static String convertDictToString(Map<String, Object> dict) {
        return new JSONObject(dict).toString();
    }

    /**
     * "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String prettyMacAddr(String mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Upper-case hex without separators, e.g. {0x0d, 0x18} gives "0D18".
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
