/*
 * Null-safe CharSequence checks: empty means null or zero length, blank also covers text that is
 * empty after trim, and equals compares string forms, so two CharSequence types with the same
 * characters match.
 */
package kd.imsc.imic.common;

/**
 * String checks used by the imic plug-ins.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean equals(CharSequence str1, CharSequence str2) {
        return str1 == null ? str2 == null : str2 != null && str1.toString().equals(str2.toString());
    }
}
