/*
 * Declares a single static helper that takes and returns a String.
 */
package miui.util;

public class HashUtils {
    public static String getMD5(String s) {
        return "";
    }
}
