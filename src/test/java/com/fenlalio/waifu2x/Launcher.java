package com.fenlalio.waifu2x;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: Robolectric creates App from the manifest and opens
 * MainActivity. Saves a picture of the window to target/main-window.png and prints the tab titles.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs queued layout and posted work, so the window has a size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode draws real pixels; a window of zero size would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Relative to the directory the test runs from, which must already contain target.
        try (FileOutputStream out = new FileOutputStream("target/main-window.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabLayout tabs = activity.findViewById(R.id.activityMain_TabLayout);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(i == 0 ? "" : " ").append(tabs.getTabAt(i).getText());
        }
        // Titles joined by single spaces on one line.
        System.out.println(titles);
    }
}
