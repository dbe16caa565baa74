/*
 * Shows text through one Toast kept for the whole process, so a new message rewrites the toast
 * already made instead of queuing another. Overloads without a context use App.getContext(), and
 * duration defaults to LENGTH_SHORT.
 */
package com.fenlalio.waifu2x.utils;

import android.content.Context;
import android.widget.Toast;

import com.fenlalio.waifu2x.app.App;

public class ToastUtil {
    private static Toast toast = null;
    public final static int LENGTH_SHORT = Toast.LENGTH_SHORT;
    public final static int LENGTH_LONG = Toast.LENGTH_LONG;

    ToastUtil() {
    }

    public static void showText(String text) {
        makeText(text).show();
    }

    public static void showText(String text, int duration) {
        makeText(text, duration).show();
    }

    public static void showText(Context context, String text, int duration) {
        makeText(context, text, duration).show();
    }

    public static Toast makeText(String text) {
        return makeText(text, LENGTH_SHORT);
    }

    public static Toast makeText(String text, int duration) {
        return makeText(App.getContext(), text, duration);
    }

    public static Toast makeText(Context context, String text, int duration) {
        // The context from the first call stays bound to the toast, and later context arguments
        // are ignored.
        if (toast == null) {
            toast = Toast.makeText(context, text, duration);
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        return toast;
    }
}
