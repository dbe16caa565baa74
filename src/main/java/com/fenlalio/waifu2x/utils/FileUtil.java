package com.fenlalio.waifu2x.utils;

import java.io.File;
import java.util.Locale;

public class FileUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * The file's size in bytes, 0 when it does not exist.
     */
    public static long getLength(String path) {
        return new File(path).length();
    }

    /**
     * The last segment of a link, e.g. "b.png" for "http://host/outfiles/b.png".
     */
    public static String getUrlFileName(String url) {
        // A link without '/' comes back whole, as lastIndexOf gives -1; a link ending in '/' gives
        // "".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * A readable size with two decimals, e.g. 2621440 gives "2.50MB".
     */
    public static String formatDataSize(long size) {
        double value = size;
        int unit = 0;
        // Stops at TB, so larger sizes stay in TB, e.g. 2 PB gives "2048.00TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }
}
