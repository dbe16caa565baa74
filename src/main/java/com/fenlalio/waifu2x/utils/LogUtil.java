package com.fenlalio.waifu2x.utils;

import java.io.PrintStream;

public class LogUtil {
    /**
     * Standard output until init supplies another stream.
     */
    private static PrintStream out = System.out;

    /**
     * Sets the stream that the app's log goes to.
     */
    public static void init(PrintStream stream) {
        out = stream;
    }
}
