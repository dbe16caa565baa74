package com.fenlalio.waifu2x.utils;

public class TextUtil {
    /**
     * True for null and for text of blanks only.
     */
    public static boolean isEmptyTrim(String text) {
        // trim() removes only characters up to U+0020, so other blank characters count as text.
        return text == null || text.trim().isEmpty();
    }
}
