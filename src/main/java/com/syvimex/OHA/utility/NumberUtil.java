package com.syvimex.OHA.utility;

public class NumberUtil {
    /**
     * True for an optional '-' followed by 1 to 9 decimal digits, so Integer.parseInt accepts
     * every string this accepts. Spaces, signs elsewhere and "" give false.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?[0-9]{1,9}");
    }
}
