/*
 * Checks that an exception thrown on a worker thread reaches the crash screen. The application's
 * next started activity must be CrashActivity with the new-task flag, and its text must show the
 * exception and a frame from this test. Back must close it, and opening it without an exception
 * must close it at once.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenlalio.waifu2x.app.debug.CrashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWithItsStackTrace() throws Exception {
        // The exception is not caught on this thread, so it goes to the default uncaught-exception
        // handler.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        thread.start();
        // join returns only after the thread, and so its handler, has finished, so the started
        // intent is already recorded.
        thread.join();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        String text = ((TextView) activity.findViewById(R.id.activityCrashMessage_TextView)).getText().toString();
        assertTrue(text, text.contains("java.lang.IllegalStateException: broken on purpose"));
        // The stack trace must be shown, not just the message, so a frame from this class appears.
        assertTrue(text, text.contains("at com.fenlalio.waifu2x.CrashTest"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Built with no intent, so there is no exception extra to show.
        CrashActivity empty = Robolectric.buildActivity(CrashActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }
}
