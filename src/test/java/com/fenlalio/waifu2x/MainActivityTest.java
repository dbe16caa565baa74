/*
 * Checks the main screen's three tab titles and visible floating button. Picked pictures must
 * become upload tasks in pick order with the settings' default options, with the oversized one
 * left out. An empty picker result must show a toast instead of adding tasks.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;

import com.fenlalio.waifu2x.helper.UploadTask;
import com.lzy.imagepicker.ImagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithThreeTabsAndTheButton() {
        MainActivity activity = AppDriver.start();
        TabLayout tabs = activity.findViewById(R.id.activityMain_TabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("上传", tabs.getTabAt(0).getText());
        assertEquals("下载", tabs.getTabAt(1).getText());
        assertEquals("选项", tabs.getTabAt(2).getText());
        FloatingActionButton button = activity.findViewById(R.id.activityMain_FloatingActionButton);
        assertTrue(button.isShown());
    }

    @Test
    public void pickedImagesBecomeUploadsAndOversizedOnesAreSkipped() throws Exception {
        AppDriver.picture("a.png", 40, 30);
        AppDriver.picture("b.png", 30, 40);
        // 2600 pixels wide but tiny in area; the test expects it to be skipped, so the limit is on
        // a side and not on the pixel count.
        AppDriver.picture("wide.png", 2600, 4);
        MainActivity activity = AppDriver.start();

        AppDriver.pick(activity, "a.png", "b.png", "wide.png");

        final List<UploadTask> tasks = AppDriver.tasks(activity, R.id.fragmentUpload_RecyclerView);
        // Three pictures were picked, but only two tasks must exist.
        assertEquals(2, tasks.size());
        assertEquals("a.png", new File(tasks.get(0).getImagePath()).getName());
        assertEquals("b.png", new File(tasks.get(1).getImagePath()).getName());
        for (UploadTask task : tasks) {
            // The settings' defaults: medium noise reduction, 2x.
            assertEquals("1", task.getNoiseReduction());
            assertEquals("2", task.getScale());
        }
        // Polls until both uploads have result links, so the tasks really ran and did not just sit
        // in the list.
        AppDriver.waitFor("the uploads", () -> tasks.get(0).getInfo().getImageUrls() != null
                && tasks.get(1).getInfo().getImageUrls() != null);

        activity.findViewById(R.id.activityMain_FloatingActionButton).performClick();
        // Sends the items result code with no data, as a picker that closed without a list of
        // picks would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                ImagePicker.RESULT_CODE_ITEMS, null);
        // The empty result must be reported with this toast text.
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
    }
}
