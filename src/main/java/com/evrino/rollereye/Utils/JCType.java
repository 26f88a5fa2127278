package com.evrino.rollereye.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Byte codecs for the 34-byte P2P frame info, and the text checks used by the input screens.
 * <p>
 * Frame info layout (little-endian, as the robot writes it): index u32@0, timestamp i64@4,
 * session i32@12, type u8@16, format u8@17, par1..par4 i32@18/22/26/30. The readers
 * (byte2int, byte2long, byte2uint2long) are little-endian; the writers take a flag, and
 * VoipFrameMessage passes true (little-endian) so the header it builds reads back the same way.
 */
public class JCType {

    // 邮箱
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    // 用户名: letters, digits and underscore, 3-20 characters (never matches an email)
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{3,20}$");
    // 账号密码: 8-20 printable ASCII characters without spaces
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{8,20}$");
    // WiFi (WPA) 密码: 8-63 printable ASCII characters
    private static final Pattern WIFI_PASSWORD = Pattern.compile("^[\\x20-\\x7E]{8,63}$");
    // IPv4
    private static final Pattern IP = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    // Characters a file name cannot hold
    private static final String ILLEGAL_FILE_CHARS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

    /**
     * Factory password of the robot hotspot; the app refuses it as a new hotspot password.
     */
    private static final String DEFAULT_WIFI_PWD = "12345678";

    /*------------------------------ 字节转换 ------------------------------*/

    /**
     * 4 bytes at offset, little-endian, as a signed int.
     */
    public static int byte2int(byte[] b, int offset) {
        return (b[offset] & 0xFF)
                | ((b[offset + 1] & 0xFF) << 8)
                | ((b[offset + 2] & 0xFF) << 16)
                | ((b[offset + 3] & 0xFF) << 24);
    }

    /**
     * 4 bytes at offset, little-endian, read as unsigned (0 .. 2^32-1).
     */
    public static long byte2uint2long(byte[] b, int offset) {
        return byte2int(b, offset) & 0xFFFFFFFFL;
    }

    /**
     * 8 bytes at offset, little-endian, as a signed long.
     */
    public static long byte2long(byte[] b, int offset) {
        long value = 0;
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * A byte read as unsigned (0..255).
     */
    public static int ubyteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Low 8 bits of an int.
     */
    public static byte intToByte(int value) {
        return (byte) (value & 0xFF);
    }

    /**
     * 4 bytes of an int; littleEndian true puts the lowest byte first.
     */
    public static byte[] intToBytes(int value, boolean littleEndian) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            byte v = (byte) ((value >> (8 * i)) & 0xFF);
            if (littleEndian) {
                b[i] = v;
            } else {
                b[3 - i] = v;
            }
        }
        return b;
    }

    /**
     * 8 bytes of a long; littleEndian true puts the lowest byte first.
     */
    public static byte[] longToBytes(long value, boolean littleEndian) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            byte v = (byte) ((value >> (8 * i)) & 0xFF);
            if (littleEndian) {
                b[i] = v;
            } else {
                b[7 - i] = v;
            }
        }
        return b;
    }

    /**
     * Android's WifiInfo.getIpAddress() int (lowest byte = first octet) as dotted text, e.g.
     * 0x0108A8C0 gives "192.168.8.1".
     */
    public static String int2Ip(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /*------------------------------ 输入校验 ------------------------------*/

    public static boolean MatchEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean MatchUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    public static boolean MatchPwd(String pwd) {
        return pwd != null && PASSWORD.matcher(pwd).matches();
    }

    public static boolean MatchWiFiPwd(String pwd) {
        return pwd != null && WIFI_PASSWORD.matcher(pwd).matches();
    }

    /**
     * True when the text is the hotspot's factory password.
     */
    public static boolean MatchDefaultPwd(String pwd) {
        return DEFAULT_WIFI_PWD.equals(pwd);
    }

    public static boolean MatchIP(String ip) {
        return ip != null && IP.matcher(ip.trim()).matches();
    }

    /**
     * 过滤文件名称: characters a file name cannot hold become "_", and surrounding spaces are cut.
     */
    public static String MatchFileName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll(ILLEGAL_FILE_CHARS, "_").trim();
    }

    /**
     * null becomes "".
     */
    public static String CheckString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Cuts text into pieces of at most length characters, in order ("abcde", 2 gives "ab", "cd",
     * "e"). A surrogate pair is never cut in two. Empty or null text gives an empty array.
     */
    public static String[] stringSpilt(String str, int length) {
        List<String> list = new ArrayList<>();
        if (str == null || str.length() == 0) {
            return new String[0];
        }
        if (length <= 0) {
            return new String[]{str};
        }
        int start = 0;
        while (start < str.length()) {
            int end = Math.min(start + length, str.length());
            if (end < str.length() && end - start > 1
                    && Character.isHighSurrogate(str.charAt(end - 1))
                    && Character.isLowSurrogate(str.charAt(end))) {
                end--;
            }
            list.add(str.substring(start, end));
            start = end;
        }
        return list.toArray(new String[0]);
    }
}
