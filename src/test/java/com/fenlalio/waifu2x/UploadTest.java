/*
 * Drives MainActivity's upload list in three Robolectric tests, reading each row's title and state
 * text. One picked picture must succeed, and both of its links must decode to the doubled size. A
 * file that is not an image must fail, and the info entry of the row's menu must show the path,
 * the size and the server's 400 answer. A recycled row holder, once rebound, must ignore the task
 * it showed before.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenlalio.waifu2x.helper.UploadTask;
import com.fenlalio.waifu2x.library.adapter.BaseAdapter;
import com.fenlalio.waifu2x.library.adapter.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final int LIST = R.id.fragmentUpload_RecyclerView;
    private static final int STATE = R.id.itemListUploadTaskState_TextView;

    @Test
    public void anUploadSucceedsWithLinksToTheDoubledImage() throws Exception {
        AppDriver.picture("upload.png", 40, 30);
        MainActivity activity = AppDriver.start();
        AppDriver.pick(activity, "upload.png");
        assertEquals("upload.png", AppDriver.text(AppDriver.row(activity, LIST, 0), R.id.itemListUploadTaskTitle_TextView));

        // Waits until row 0's state text reads "上传成功"; the links are only read after that.
        AppDriver.waitForState(activity, LIST, STATE, "上传成功");

        List<UploadTask> tasks = AppDriver.tasks(activity, LIST);
        String[] urls = tasks.get(0).getInfo().getImageUrls();
        // The JPEG link comes first and must lie on the host named by the waifu2x.host property;
        // the PNG link comes second.
        assertTrue(urls[0], urls[0].startsWith(System.getProperty("waifu2x.host")) && urls[0].endsWith(".jpg"));
        assertTrue(urls[1], urls[1].endsWith(".png"));
        for (String url : urls) {
            // Each link is fetched and decoded: the 40x30 picture at the default 2x scale must
            // come back as 80x60.
            BufferedImage result = ImageIO.read(new ByteArrayInputStream(AppDriver.fetch(url)));
            assertEquals(80, result.getWidth());
            assertEquals(60, result.getHeight());
        }
    }

    @Test
    public void aRefusedUploadFailsAndItsDetailsShowTheServersAnswer() throws Exception {
        // Written straight into the shared Pictures folder, where pick looks it up by name; its
        // bytes are no image, so the upload is refused.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File notAnImage = new File(dir, "broken.png");
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        MainActivity activity = AppDriver.start();
        AppDriver.pick(activity, "broken.png");

        AppDriver.waitForState(activity, LIST, STATE, "上传失败");

        View option = AppDriver.row(activity, LIST, 0).findViewById(R.id.itemListUploadTaskOption_ImageView);
        AppDriver.choose(option, R.id.menuUploadItem_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String details = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // "12.00B" is the size of the 12 bytes of "not an image"; the server's reply follows the
        // "信息：" label.
        assertTrue(details, details.startsWith("源路径：" + notAnImage.getPath() + "\n\n图片大小：12.00B\n信息："));
        assertTrue(details, details.contains("ResponseCode: 400") && details.contains("Bad Request"));
        dialog.dismiss();

        // Cancelling the failed task must remove it from the list, leaving no rows.
        AppDriver.choose(option, R.id.menuUploadItem_cancel);
        assertEquals(0, AppDriver.tasks(activity, LIST).size());
    }

    @Test
    public void aRowReboundToAnotherTaskNoLongerShowsTheEarlierOne() throws Exception {
        String path = AppDriver.picture("earlier.png", 20, 20).getPath();
        MainActivity activity = AppDriver.start();
        BaseAdapter<UploadTask> adapter = AppDriver.adapter(activity, LIST);
        // Two tasks are built by hand for the same file, so the adapter holds two rows without
        // going through the picker.
        UploadTask earlier = new UploadTask(path, "1", "2");
        adapter.add(earlier);
        adapter.add(new UploadTask(path, "1", "2"));
        // One holder is bound to row 0 and then rebound to row 1, as a recycled row would be.
        BaseViewHolder holder = adapter.createViewHolder((RecyclerView) activity.findViewById(LIST), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);

        // The earlier task is run by hand and must reach success, yet the holder, now bound to the
        // later task that never ran, must still read "等待上传".
        earlier.run();
        AppDriver.idle();
        assertEquals(UploadTask.ResponseInfo.STATE_SUCCESS, earlier.getInfo().getStateCode());
        assertEquals("等待上传", AppDriver.text(holder.itemView, STATE));
    }
}
