/*
 * A single, lazily created handler becomes the default for every thread once init runs, and init
 * must run before any crash so that the stored context is set. On a crash it starts the crash
 * screen and then ends its own process.
 */
package com.fenlalio.waifu2x.app.debug;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

/**
 * Catches every uncaught exception, shows it in CrashActivity and ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = null;
    private Context context;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept rather than the caller's, so the handler does not hold
        // an activity alive.
        this.context = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // CrashActivity reads the Throwable from the "exception" extra.
        Intent intent = new Intent(context, CrashActivity.class);
        intent.putExtra("exception", throwable);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops the app's existing task so only the crash screen remains.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
}
