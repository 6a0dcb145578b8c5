package util;

/**
 * The int-coded enums: codes run from 1, ordinals from 0.
 */
public final class EnumUtil {

    /** The ordinal of a 1-based code. */
    public static int ordinal(int code) {
        // For example, code 1 is ordinal 0.
        return code - 1;
    }

    /** The codes 1..n, indexed by ordinal. */
    public static int[] values(int n) {
        // For example, values(4) is {1, 2, 3, 4}; getEvent indexes it by ordinal.
        final int[] codes = new int[n];
        for (int i = 0; i < n; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
