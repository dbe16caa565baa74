/*
 * Test helpers that run the app under Robolectric and act through its views: they start the main
 * activity, write test pictures, pass a picker result back, and find rows, adapters and fragments.
 * They also open popup menus and poll for a state. Most actions end by running the main looper's
 * queued work, since list updates and callbacks posted to the main thread only show after it runs.
 * waitFor repeats that with short sleeps so background transfers can progress in between.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenlalio.waifu2x.library.adapter.BaseAdapter;
import com.fenlalio.waifu2x.utils.OkHttpUtil;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Drives the app the way a user does: the button, the picker, rows and their menus. */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity start() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** A PNG of random pixels in the shared Pictures folder, where the picker lists it. */
    static File picture(String name, int width, int height) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeding by the name makes the same name give the same pixels on every run.
        Random random = new Random(name.hashCode());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Taps the floating button, checks the named pictures in the picker and confirms. */
    static void pick(MainActivity activity, String... names) {
        activity.findViewById(R.id.activityMain_FloatingActionButton).performClick();
        // The button's click is expected to start the picker for a result. This takes that request
        // so the picker can be built from its intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), request.intent.getComponent().getClassName());
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, request.intent).setup().get();
        View window = picker.getWindow().getDecorView();
        // A box is clicked when its text equals one of the given names; other boxes are left as
        // they are.
        for (CheckBox box : views(window, CheckBox.class)) {
            if (Arrays.asList(names).contains(box.getText().toString())) {
                box.performClick();
            }
        }
        // The first button found, in depth-first order, is taken as the confirm button.
        views(window, Button.class).get(0).performClick();
        // The picker's result code and intent are handed back to the main activity as if the
        // picker had closed. Queued work then runs so the new rows exist.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    /**
     * Walks depth-first, parent before children, collecting every view of the type, the root
     * included.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type the support manager holds, and fails the test
        // when none matches.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    static <T> BaseAdapter<T> adapter(MainActivity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // The cast is unchecked; the element type is whatever the caller names.
        return (BaseAdapter<T>) list.getAdapter();
    }

    static <T> List<T> tasks(MainActivity activity, int listId) {
        return AppDriver.<T>adapter(activity, listId).getList();
    }

    static View row(MainActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition gives null when no holder is laid out at that position,
        // which makes this throw NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the row at position 0 shows the state text, running the main looper meanwhile. */
    static void waitForState(final MainActivity activity, final int listId, final int stateId, final String state) {
        waitFor(state, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Position 0 is read afresh on every check, as the row there can be rebound.
                return state.equals(text(row(activity, listId, 0), stateId));
            }
        });
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 30 seconds. Each round runs the main looper first so callbacks posted by
        // other threads are seen before the check.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep lets background threads progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a row's option menu and chooses the item. */
    static void choose(View optionButton, int itemId) {
        optionButton.performClick();
        // The popup the click opened is taken as the latest one. Its listener is called directly
        // with the item, as a tap on that item would.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    static byte[] fetch(String url) throws IOException {
        // Reads the whole response from the app's own HTTP helper into memory, 8192 bytes at a
        // time, and closes the stream on return.
        try (InputStream in = OkHttpUtil.build().url(url).execute()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
