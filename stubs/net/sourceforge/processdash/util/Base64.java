// Stand-in for the host application's Base64: hands on to java.util.Base64.
package net.sourceforge.processdash.util;

public class Base64 {

    public static final int DONT_BREAK_LINES = 8;

    public static String encodeBytes(byte[] b, int options) {
        return java.util.Base64.getEncoder().encodeToString(b);
    }
}
