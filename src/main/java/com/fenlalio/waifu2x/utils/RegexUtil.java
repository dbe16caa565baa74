/*
 * Returns one group of the first match of a pattern in a string, or null if nothing matches. The
 * String-pattern overloads compile the pattern on every call. Group defaults to 0, the whole
 * match.
 */
package com.fenlalio.waifu2x.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexUtil {
    public static String matchesText(String src, Pattern pattern, int group) {
        String result = null;
        Matcher matcher = pattern.matcher(src);
        if (matcher.find()) {
            // Null can also come back when the group did not take part in the match, and a group
            // number above the pattern's count throws.
            result = matcher.group(group);
        }
        return result;
    }

    public static String matchesText(String src, Pattern pattern) {
        return matchesText(src, pattern, 0);
    }

    public static String matchesText(String src, String pattern, int group) {
        return matchesText(src, Pattern.compile(pattern), group);
    }

    public static String matchesText(String src, String pattern) {
        return matchesText(src, Pattern.compile(pattern), 0);
    }
}
