/*
 * Shows a list of image upload tasks and starts each one. addTask puts a task in the list shared
 * with the adapter, refreshes the rows and hands the task to UploadManager. Each time a row is
 * bound, the adapter sets the state label from the task's state code and moves a state callback
 * onto that task. It then sets the file name and a Glide thumbnail, and wires the option button to
 * a popup menu. Upload results are posted to a main-looper Handler before any view is touched. The
 * download menu items pass one of the task's image URLs to OnUploadSuccessCallback and drop the
 * row; onCreateView must run before addTask, since it creates both the list and the adapter.
 */
package com.fenlalio.waifu2x.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.fenlalio.waifu2x.R;
import com.fenlalio.waifu2x.app.App;
import com.fenlalio.waifu2x.helper.UploadManager;
import com.fenlalio.waifu2x.helper.UploadTask;
import com.fenlalio.waifu2x.library.adapter.BaseAdapter;
import com.fenlalio.waifu2x.library.adapter.BaseViewHolder;
import com.fenlalio.waifu2x.library.waifu2x.Waifu2x;
import com.fenlalio.waifu2x.ui.view.RecyclerViewDivider;
import com.fenlalio.waifu2x.utils.FileUtil;
import com.fenlalio.waifu2x.utils.TextUtil;
import com.fenlalio.waifu2x.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

/**
 * callback stays null unless it is set through the one-argument constructor or
 * setOnUploadSuccessCallback; while it is null, the download menu items do nothing.
 */
public class UploadFragment extends TabFragment {
    private RecyclerView uploadListView;
    /**
     * The adapter keeps this same list instance in its own tasks field, so an add here shows up
     * once notifyDataSetChanged is called.
     */
    private List<UploadTask> tasks;
    private UploadTaskAdapter adapter;
    private View layout;
    private OnUploadSuccessCallback callback;

    /**
     * Leaves callback null; set it later with setOnUploadSuccessCallback.
     */
    public UploadFragment() {}

    public UploadFragment(OnUploadSuccessCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        layout = inflater.inflate(R.layout.fragment_upload, container, false);

        uploadListView = layout.findViewById(R.id.fragmentUpload_RecyclerView);
        // A new empty list is made on every onCreateView, so tasks added before the view is
        // recreated no longer show.
        tasks = new ArrayList<>();
        adapter = new UploadTaskAdapter(getContext(), tasks, R.layout.item_list_uploadtask);
        uploadListView.setAdapter(adapter);
        uploadListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Draws shape_divider between rows.
        uploadListView.addItemDecoration(new RecyclerViewDivider(getContext(), R.drawable.shape_divider));

        return layout;
    }

    /**
     * 增加上传任务
     */
    public void addTask(UploadTask task){
        // Throws NullPointerException if called before onCreateView has created tasks and adapter.
        // The add comes before the notify so the new row is bound. notifyDataSetChanged rebinds
        // every row, which re-runs convert for each task.
        tasks.add(task);
        adapter.notifyDataSetChanged();
        // The upload starts only after the row exists, so the bind has already registered the
        // row's state callback.
        UploadManager.execute(task);
    }

    /**
     * 设置上传成功回调
     */
    public void setOnUploadSuccessCallback(OnUploadSuccessCallback callback){
        this.callback = callback;
    }

    /**
     * Receives one URL taken from the task's image URLs: index 0 or index 1, depending on the menu
     * item picked.
     */
    public interface OnUploadSuccessCallback {
        void onUploadSuccess(String url);
    }

    /**
     * Binds one UploadTask per row. Rows are reused, so each bind must move the per-row callback
     * and listener onto the new task.
     */
    public class UploadTaskAdapter extends BaseAdapter<UploadTask> {
        private List<UploadTask> tasks;
        /**
         * Built on the main looper so callbacks can post view changes onto the UI thread,
         * whichever thread reports the result.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        public UploadTaskAdapter(Context context, List<UploadTask> datas, int layoutItemId) {
            super(context, datas, layoutItemId);
            tasks = datas;
        }

        @Override
        protected void convert(Context context, BaseViewHolder holder, final UploadTask task) {
            // 使用状态回调设置TextView
            String state = "";
            // Only these four codes have a label. Any other code, STATE_CANCLE included, leaves the
            // state text empty.
            switch (task.getInfo().getStateCode()) {
                case UploadTask.ResponseInfo.STATE_ERROR:
                    state = "上传失败";
                    break;
                case UploadTask.ResponseInfo.STATE_START:
                    state = "正在上传";
                    break;
                case UploadTask.ResponseInfo.STATE_WAIT:
                    state = "等待上传";
                    break;
                case UploadTask.ResponseInfo.STATE_SUCCESS:
                    state = "上传成功";
                    break;
                default:
                    break;
            }
            holder.setText(R.id.itemListUploadTaskState_TextView, state);
            // convert runs every time a row is bound, so the holder first drops the callback it gave
            // the task it showed before. The holder captured here is the one bound at this moment.
            Object[] bound = (Object[]) holder.itemView.getTag();
            if (bound != null)
                ((UploadTask) bound[0]).removeCallback((Waifu2x.OnUploadFinishCallback) bound[1]);
            // A fresh callback on each bind, tied to the holder being bound now.
            StateTextCallback stateCallback = new StateTextCallback(holder);
            // The tag holds [task, callback] at indices 0 and 1. The next bind of this itemView
            // reads it back to unregister that callback.
            holder.itemView.setTag(new Object[]{task, stateCallback});
            task.addCallback(stateCallback); // 增加回调显示讯息


            // Only the last path segment is shown: "/sdcard/pics/a.png" shows as "a.png".
            holder.setText(R.id.itemListUploadTaskTitle_TextView, new File(task.getImagePath()).getName());

            ImageView optionButton = holder.getView(R.id.itemListUploadTaskOption_ImageView);
            ImageView iconImageView = holder.getView(R.id.itemListUploadTaskIcon_ImageView);


            // Loads from the application context, not the fragment, and center-crops the local
            // file into the icon.
            Glide.with(App.getContext()).load(new File(task.getImagePath())).centerCrop().into(iconImageView);

            // A new listener on each bind, so the menu always acts on the task and holder of the
            // current bind.
            optionButton.setOnClickListener(new UploadItemOptionClickListener(context, optionButton, task, holder));
        }


        /**
         * Only handles the two end states. The start and wait labels come only from convert's
         * switch on the next bind.
         */
        class StateTextCallback implements Waifu2x.OnUploadFinishCallback {
            private final BaseViewHolder holder;

            StateTextCallback(BaseViewHolder holder){
                this.holder = holder;
            }

            @Override
            public void onSuccess(String imageUrl, String scaledImageUrl, Response response) {
                // setText touches a view, so it runs as a posted Runnable on the main looper, not
                // in the caller's thread.
                handler.post(new SucceededStateRunnable(holder));
            }

            @Override
            public void onFailure(String errorMessage) {
                handler.post(new FailedStateRunnable(holder));
            }

            class FailedStateRunnable implements Runnable {
                private final BaseViewHolder holder;

                FailedStateRunnable(BaseViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void run() {
                    holder.setText(R.id.itemListUploadTaskState_TextView, "上传失败");
                }
            }

            class SucceededStateRunnable implements Runnable {
                private final BaseViewHolder holder;

                SucceededStateRunnable(BaseViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void run() {
                    holder.setText(R.id.itemListUploadTaskState_TextView, "上传成功");
                }
            }
        }


        /**
         * Unlike the other callbacks, it writes the category text view directly without posting to
         * the handler. Its interface type comes from the com.fenlalio.waifu2x.library package.
         */
        class TextOnlyCallback implements com.fenlalio.waifu2x.library.Waifu2x.OnUploadFinishCallback {
            private final BaseViewHolder holder;

            TextOnlyCallback(BaseViewHolder holder){
                this.holder = holder;
            }

            @Override
            public void onSuccess(String imageUrl, String scaledImageUrl, Response response) {
                // On success it shows a fixed label. On failure the error message itself becomes
                // the text.
                holder.setText(R.id.itemListUploadTaskCate_TextView, "放大成功");
            }

            @Override
            public void onFailure(String errorMessage) {
                holder.setText(R.id.itemListUploadTaskCate_TextView, errorMessage);
            }
        }

        /**
         * Like StateTextCallback, but failure also shows the error message as a toast.
         */
        class PostResultCallback implements Waifu2x.OnUploadFinishCallback {
            private final BaseViewHolder holder;

            PostResultCallback(BaseViewHolder holder){
                this.holder = holder;
            }

            @Override
            public void onSuccess(String imageUrl, String scaledImageUrl, Response response) {
                handler.post(new ShowSuccessRunnable(holder));
            }

            @Override
            public void onFailure(String errorMessage) {
                handler.post(new ShowFailureRunnable(errorMessage, holder));
            }

            class ShowFailureRunnable implements Runnable {
                private final String errorMessage;
                private final BaseViewHolder holder;

                ShowFailureRunnable(String errorMessage, BaseViewHolder holder){
                    this.errorMessage = errorMessage;
                    this.holder = holder;
                }

                @Override
                public void run() {
                    // run is already on the main thread. Posting the toast queues it behind this
                    // message, so the state text is set first and the toast shows afterwards.
                    handler.post(new ShowToastRunnable(errorMessage));
                    holder.setText(R.id.itemListUploadTaskState_TextView, "上传失败");
                }

                class ShowToastRunnable implements Runnable {
                    private final String errorMessage;
                    ShowToastRunnable(String errorMessage){
                        this.errorMessage = errorMessage;
                    }

                    @Override
                    public void run() {
                        ToastUtil.showText(errorMessage);
                    }
                }
            }

            class ShowSuccessRunnable implements Runnable{
                private final BaseViewHolder holder;
                ShowSuccessRunnable(BaseViewHolder holder){
                    this.holder = holder;
                }

                @Override
                public void run() {
                    holder.setText(R.id.itemListUploadTaskState_TextView, "上传成功");
                }
            }

        }

        /**
         * Builds a popup from a resource and matches items by raw numeric ids in OldMenuListener.
         */
        class OldOptionClickListener implements View.OnClickListener {
            private final Context context;
            private final ImageView optionView;
            private final UploadTask task;
            private final BaseViewHolder holder;

            OldOptionClickListener(Context context, ImageView optionView, UploadTask task, BaseViewHolder holder){
                this.context = context;
                this.optionView = optionView;
                this.task = task;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, optionView);
                popupMenu.getMenuInflater().inflate(R.string.bottom_sheet_behavior, popupMenu.getMenu());
                // When the task has no image URLs, it hides the two items whose handlers read
                // index 0 and 1 of that array.
                if (task.getInfo().getImageUrls() == null) {
                    popupMenu.getMenu().findItem(2131099830).setVisible(false);
                    popupMenu.getMenu().findItem(2131099831).setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new OldMenuListener(task, holder, context));
                popupMenu.show();
            }

            class FailedTextRunnable implements Runnable {
                private final BaseViewHolder holder;

                FailedTextRunnable(BaseViewHolder holder) {
                    this.holder = holder;
                }

                @Override
                public void run() {
                    // Writes through a raw numeric view id, not an R constant.
                    holder.setText(2131099786, "上传失败");
                }
            }

            class OldMenuListener implements PopupMenu.OnMenuItemClickListener {
                private final UploadTask task;
                private final BaseViewHolder holder;
                private final Context context;
                OldMenuListener(UploadTask task, BaseViewHolder holder, Context context){
                    this.task = task;
                    this.holder = holder;
                    this.context = context;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 2131099830: {
                            // With no callback registered, the URL is not delivered and the row
                            // stays in the list.
                            if (callback != null) {
                                callback.onUploadSuccess(task.getInfo().getImageUrls()[0]);
                                // getAdapterPosition gives the row's position now, not at bind
                                // time, so a row that has moved is still removed at its current
                                // place.
                                UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                            }
                        }
                        break;
                        case 2131099831: {
                            if (callback != null) {
                                callback.onUploadSuccess(task.getInfo().getImageUrls()[1]);
                                UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                            }
                        }
                        break;
                        case 2131099832: {
                            // Builds a text such as "源路径：/x/a.png", a blank line, then "图片大小："
                            // followed by FileUtil's formatted size.
                            String info = "源路径：" + task.getImagePath() + "\n\n"
                                    + "图片大小：" + FileUtil.formatDataSize(FileUtil.getLength(task.getImagePath()));
                            // The error line is appended only when TextUtil.isEmptyTrim returns
                            // false for the task's error message.
                            if (!TextUtil.isEmptyTrim(task.getInfo().getErrorMessage())) {
                                info = info + "\n信息：" + task.getInfo().getErrorMessage();
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle("详情")
                                    .setMessage(info)
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                        case 2131099833: {
                            UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                        }
                        break;
                        default:
                            break;
                    }
                    // Returns true for every item, unmatched ids included, so every click counts
                    // as handled.
                    return true;
                }
            }
        }

        /**
         * A details-only menu. Its single handled item shows the raw value from
         * FileUtil.getLength, without formatDataSize.
         */
        class InfoOptionClickListener implements View.OnClickListener {
            private final Context context;
            private final ImageView optionButton;
            private final UploadTask task;

            InfoOptionClickListener(Context context, ImageView optionButton, UploadTask task){
                this.context = context;
                this.optionButton = optionButton;
                this.task = task;
            }

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, optionButton);
                popupMenu.getMenuInflater().inflate(R.string.appbar_scrolling_view_behavior, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new InfoMenuListener(context, task));
                popupMenu.show();
            }

            class InfoMenuListener implements PopupMenu.OnMenuItemClickListener {
                private final Context context;
                private final UploadTask task;
                InfoMenuListener(Context context, UploadTask task){
                    this.context = context;
                    this.task = task;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 2131099817: {
                            new AlertDialog.Builder(context)
                                    .setTitle("详情")
                                    .setMessage("源路径：" + task.getImagePath() + "\n"
                                            + "图片大小：" + FileUtil.getLength(task.getImagePath()))
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                        default:
                            break;
                    }
                    return true;
                }
            }
        }

        /**
         * The option listener convert actually attaches. It hides the download items when no URLs
         * exist and handles cancel, info and both downloads.
         */
        class UploadItemOptionClickListener implements View.OnClickListener {
            private final Context context;
            private final ImageView optionView;
            private final UploadTask task;
            private final BaseViewHolder holder;

            UploadItemOptionClickListener(Context context, ImageView optionView, UploadTask task, BaseViewHolder holder){
                this.context = context;
                this.optionView = optionView;
                this.task = task;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(context, optionView);
                popupMenu.getMenuInflater().inflate(R.menu.menu_upload_item, popupMenu.getMenu());
                // Without image URLs, the download items are hidden, so their handlers below never
                // index a null array from this menu.
                if (task.getInfo().getImageUrls() == null) {
                    popupMenu.getMenu().findItem(R.id.menuUploadItem_downloadJPEG).setVisible(false);
                    popupMenu.getMenu().findItem(R.id.menuUploadItem_downloadPNG).setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new UploadItemMenuListener(task, holder, context));
                popupMenu.show();
            }

            class UploadItemMenuListener implements PopupMenu.OnMenuItemClickListener {
                private final UploadTask task;
                private final BaseViewHolder holder;
                private final Context context;
                UploadItemMenuListener(UploadTask task, BaseViewHolder holder,  Context context){
                    this.task = task;
                    this.holder = holder;
                    this.context = context;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menuUploadItem_cancel: {
                            // Only removes the row from the adapter; nothing here calls
                            // UploadManager or removes the state callback registered on the task.
                            UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                        }
                        break;
                        case R.id.menuUploadItem_info: {
                            // Same text as the details dialog in OldMenuListener: the source path,
                            // a blank line, the formatted size, and the error line only when the
                            // message is not blank.
                            String info = "源路径：" + task.getImagePath() + "\n\n"
                                    + "图片大小：" + FileUtil.formatDataSize(FileUtil.getLength(task.getImagePath()));
                            if (!TextUtil.isEmptyTrim(task.getInfo().getErrorMessage())) {
                                info = info + "\n信息：" + task.getInfo().getErrorMessage();
                            }
                            new AlertDialog.Builder(context)
                                    .setTitle("详情")
                                    .setMessage(info)
                                    .setPositiveButton("确定", null)
                                    .show();
                        }
                        break;
                        case R.id.menuUploadItem_downloadJPEG: {
                            // The JPEG item sends image URL index 0; the PNG item below sends
                            // index 1. Both remove the row only when a callback is set.
                            if (callback != null) {
                                callback.onUploadSuccess(task.getInfo().getImageUrls()[0]);
                                UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                            }
                        }
                        break;
                        case R.id.menuUploadItem_downloadPNG: {
                            if (callback != null) {
                                callback.onUploadSuccess(task.getInfo().getImageUrls()[1]);
                                UploadTaskAdapter.this.remove(holder.getAdapterPosition());
                            }
                        }
                        break;

                    }
                    // An item with no matching case still returns true, so the click counts as
                    // handled.
                    return true;
                }
            }
        }
    }

    /**
     * Ignores both outcomes; registering it has no visible effect.
     */
    class EmptyUploadCallback implements Waifu2x.OnUploadFinishCallback {

        @Override
        public void onSuccess(String imageUrl, String scaledImageUrl, Response response) {

        }

        @Override
        public void onFailure(String errorMessage) {

        }
    }

    /**
     * Both outcomes lead to the same full adapter refresh. Each call makes a new main-looper
     * Handler, not the adapter's shared handler.
     */
    class AdapterRefreshCallback implements Waifu2x.OnUploadFinishCallback {

        @Override
        public void onSuccess(String imageUrl, String scaledImageUrl, Response response) {
            new Handler(Looper.getMainLooper()).post(new NotifyOnSuccess());
        }

        @Override
        public void onFailure(String errorMessage) {
            new Handler(Looper.getMainLooper()).post(new NotifyOnFailure());

        }

        class NotifyOnSuccess implements Runnable{
            @Override
            public void run() {
                // A full refresh rebinds every row. That re-runs convert, which relabels rows from
                // state codes and moves the state callbacks again.
                adapter.notifyDataSetChanged();
            }
        }

        class NotifyOnFailure implements Runnable{
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        // The tab title that TabFragment exposes.
        return "上传";
    }
}
