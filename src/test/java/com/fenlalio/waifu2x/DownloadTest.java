/*
 * Drives the download list through the real fragment and adapter against two servers. A local
 * MockWebServer streams a fixed random file slowly and answers Range requests; a remote host comes
 * from the waifu2x.host system property. The tests cover saving an upload's result, pausing and
 * resuming by tapping, the row menu's copy, cancel and restart, a missing file, a row rebound to
 * another task, and tap positions after list changes. Each state is read from the text of the row
 * at position 0.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.fenlalio.waifu2x.app.Config;
import com.fenlalio.waifu2x.download.DownloadTask;
import com.fenlalio.waifu2x.helper.UploadTask;
import com.fenlalio.waifu2x.library.adapter.BaseAdapter;
import com.fenlalio.waifu2x.library.adapter.BaseViewHolder;
import com.fenlalio.waifu2x.ui.fragments.DownloadFragment;
import com.fenlalio.waifu2x.utils.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final int LIST = R.id.fragmentDownload_RecyclerView;
    private static final int STATE = R.id.itemListDownloadTaskState_TextView;
    private static final int OPTION = R.id.itemListDownloadTaskOption_ImageView;
    /**
     * A path the remote host is expected to answer with 404.
     */
    private static final String MISSING = System.getProperty("waifu2x.host") + "/outfiles/missing.jpg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /** Serves a file slowly enough to stop part-way, and honours "Range: bytes=N-". */
    private final MockWebServer slow = new MockWebServer();
    /**
     * 96 KB of seeded random bytes. At 4096 bytes per 100 ms the slow server needs about 2.4 s for
     * all 24 chunks, which leaves time to stop part-way.
     */
    private final byte[] data = new byte[96 * 1024];

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(data);
        slow.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Only the open-ended form DownloadTask sends is handled: stripping the non-digits
                // from "bytes=40960-" leaves 40960.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A ranged request gets 206 with the rest of the data, which DownloadTask appends.
                // A plain one gets 200 and the whole file, which it writes from the start.
                return new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(data, from, data.length - from))
                        .throttleBody(4096, 100, TimeUnit.MILLISECONDS);
            }
        });
        slow.start();
    }

    @After
    public void stop() throws Exception {
        slow.shutdown();
    }

    private DownloadTask startSlowDownload(MainActivity activity) {
        AppDriver.fragment(activity, DownloadFragment.class).addTask(slow.url("/big.png").toString(), folder.getRoot().getPath());
        final DownloadTask task = AppDriver.<DownloadTask>tasks(activity, LIST).get(0);
        // Returns once some bytes have arrived, so a stop from here on is part-way.
        AppDriver.waitFor("progress", () -> task.getInfo().currentLength > 0);
        return task;
    }

    @Test
    public void theDownloadItemOfAFinishedUploadSavesTheResult() throws Exception {
        AppDriver.picture("send.png", 30, 20);
        MainActivity activity = AppDriver.start();
        AppDriver.pick(activity, "send.png");
        AppDriver.waitForState(activity, R.id.fragmentUpload_RecyclerView, R.id.itemListUploadTaskState_TextView, "上传成功");
        // The first result link of the finished upload is what the download must save.
        String url = AppDriver.<UploadTask>tasks(activity, R.id.fragmentUpload_RecyclerView).get(0).getInfo().getImageUrls()[0];

        View uploadRow = AppDriver.row(activity, R.id.fragmentUpload_RecyclerView, 0);
        // Choosing the JPEG download must move the task: the upload list is then empty and the
        // download list gains a row.
        AppDriver.choose(uploadRow.findViewById(R.id.itemListUploadTaskOption_ImageView), R.id.menuUploadItem_downloadJPEG);

        assertEquals(0, AppDriver.tasks(activity, R.id.fragmentUpload_RecyclerView).size());
        AppDriver.waitForState(activity, LIST, STATE, "下载完成");
        // The file is expected in the default save folder under the link's last segment.
        File saved = new File(Config.DEFAULT_SAVE_PATH, FileUtil.getUrlFileName(url));
        // The saved bytes are compared with a fresh fetch of the same link.
        assertArrayEquals(AppDriver.fetch(url), Files.readAllBytes(saved.toPath()));
        View row = AppDriver.row(activity, LIST, 0);
        assertEquals(saved.getName(), AppDriver.text(row, R.id.itemListDownloadTaskTitle_TextView));
        final ImageView cover = row.findViewById(R.id.itemListDownloadTaskIcon_ImageView);
        // The row's icon is polled until it is set.
        AppDriver.waitFor("the saved image", () -> cover.getDrawable() != null);
    }

    @Test
    public void tappingPausesAndTappingAgainContinuesWhereItStopped() throws Exception {
        MainActivity activity = AppDriver.start();
        DownloadTask task = startSlowDownload(activity);

        // Tapping a running row stops it. DownloadTask keeps the bytes already written and marks
        // itself to resume.
        AppDriver.row(activity, LIST, 0).performClick();
        AppDriver.waitForState(activity, LIST, STATE, "下载取消");
        long stoppedAt = task.getInfo().currentLength;
        // The stop must be part-way, and the file on disk must hold exactly the counted bytes, or
        // the resumed append would be misplaced.
        assertTrue(stoppedAt < data.length);
        assertEquals(stoppedAt, new File(task.getInfo().path).length());

        // The second tap runs the task again, asking for the bytes from the stopping point and
        // appending them.
        AppDriver.row(activity, LIST, 0).performClick();
        AppDriver.waitForState(activity, LIST, STATE, "下载完成");
        assertArrayEquals(data, Files.readAllBytes(new File(task.getInfo().path).toPath()));
        // The server recorded two requests in order: the first with no range, the second starting
        // at the stopping point.
        assertNull(slow.takeRequest().getHeader("Range"));
        assertEquals("bytes=" + stoppedAt + "-", slow.takeRequest().getHeader("Range"));
    }

    @Test
    public void theMenuCopiesTheLinkCancelsForGoodAndRestarts() throws Exception {
        MainActivity activity = AppDriver.start();
        DownloadTask task = startSlowDownload(activity);
        View option = AppDriver.row(activity, LIST, 0).findViewById(OPTION);

        AppDriver.choose(option, R.id.menuDownloadItem_copyUrl);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(task.getInfo().url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Cancelling from the menu is expected to end the task for good, unlike a tap: the later
        // tap must send no new request.
        AppDriver.choose(option, R.id.menuDownloadItem_cancel);
        AppDriver.waitForState(activity, LIST, STATE, "下载取消");
        AppDriver.row(activity, LIST, 0).performClick();
        // Gives any transfer the tap might start time to reach the server before the state and the
        // request count, still one, are checked.
        Thread.sleep(300);
        AppDriver.idle();
        assertEquals("下载取消", AppDriver.text(AppDriver.row(activity, LIST, 0), STATE));
        assertEquals(1, slow.getRequestCount());

        // Restart must run the download again and produce the whole file.
        AppDriver.choose(option, R.id.menuDownloadItem_restart);
        AppDriver.waitForState(activity, LIST, STATE, "下载完成");
        assertArrayEquals(data, Files.readAllBytes(new File(task.getInfo().path).toPath()));
    }

    @Test
    public void aLinkTheServerDoesNotHaveFails() {
        MainActivity activity = AppDriver.start();
        AppDriver.fragment(activity, DownloadFragment.class).addTask(MISSING, folder.getRoot().getPath());
        // A 404 must end in the failed state while the row stays in the list.
        AppDriver.waitForState(activity, LIST, STATE, "下载失败");
        assertNotNull(AppDriver.row(activity, LIST, 0));
        // fetch must raise an IOException naming 404 rather than return the error page's body.
        try {
            AppDriver.fetch(MISSING);
            fail("the error page was taken for the file");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("404"));
        }
    }

    @Test
    public void aRowReboundToAnotherTaskNoLongerShowsTheEarlierOne() {
        MainActivity activity = AppDriver.start();
        BaseAdapter<DownloadTask> adapter = AppDriver.adapter(activity, LIST);
        // Both tasks point at the missing link, so running one ends in failure.
        DownloadTask earlier = new DownloadTask(MISSING, folder.getRoot() + "/earlier.jpg");
        adapter.add(earlier);
        adapter.add(new DownloadTask(MISSING, folder.getRoot() + "/later.jpg"));
        // One holder is bound to position 0 and then to position 1, as the list does when it
        // recycles a row.
        BaseViewHolder holder = adapter.createViewHolder((RecyclerView) activity.findViewById(LIST), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        String shown = AppDriver.text(holder.itemView, STATE);

        // run() is called directly, so the earlier task has failed, state 5, before the checks;
        // its report must not reach the holder now showing the later task.
        earlier.run();
        AppDriver.idle();
        assertTrue(earlier.isState(5));
        assertEquals(shown, AppDriver.text(holder.itemView, STATE));
    }

    @Test
    public void tapsReportTheRowsPositionAfterRemovingOrInsertingATask() {
        MainActivity activity = AppDriver.start();
        BaseAdapter<DownloadTask> adapter = AppDriver.adapter(activity, LIST);
        for (int i = 0; i < 3; i++) {
            adapter.add(new DownloadTask(slow.url("/" + i).toString(), folder.getRoot() + "/" + i));
        }
        final List<Integer> tapped = new ArrayList<>();
        // Records the position each tap reports.
        adapter.setOnItemClickListener((view, position) -> tapped.add(position));
        AppDriver.idle();

        // Removing the first of three leaves the task first bound at position 2 at position 1; the
        // first tap must report 1.
        adapter.remove(0);
        AppDriver.idle();
        AppDriver.row(activity, LIST, 1).performClick();
        // Inserting at the front shifts that same task to position 2, which the second tap must
        // report.
        adapter.insert(0, new DownloadTask(slow.url("/3").toString(), folder.getRoot() + "/3"));
        AppDriver.idle();
        AppDriver.row(activity, LIST, 2).performClick();
        assertEquals(Arrays.asList(1, 2), tapped);
    }
}
