/*
 * Shows a list of download tasks and lets the user pause, resume, restart or cancel each one, or
 * copy its URL. addTask builds a DownloadTask, hands it to DownloadManager to run, appends it to
 * the fragment's list and refreshes the adapter. When the adapter binds a row, it registers a
 * DownloadCallback on that row's task. The callback sets the progress bar directly and posts
 * status codes 0 to 5 to a main-looper Handler, which writes the matching status text. Each row's
 * view tag holds the task and callback it currently shows, so that a rebind can detach the old
 * pair first.
 */
package com.fenlalio.waifu2x.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenlalio.waifu2x.R;
import com.fenlalio.waifu2x.app.App;
import com.fenlalio.waifu2x.download.DownloadCallback;
import com.fenlalio.waifu2x.download.DownloadInfo;
import com.fenlalio.waifu2x.download.DownloadManager;
import com.fenlalio.waifu2x.download.DownloadTask;
import com.fenlalio.waifu2x.library.adapter.BaseAdapter;
import com.fenlalio.waifu2x.library.adapter.BaseViewHolder;
import com.fenlalio.waifu2x.ui.view.RecyclerViewDivider;
import com.fenlalio.waifu2x.utils.FileUtil;
import com.fenlalio.waifu2x.utils.android.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadFragment extends TabFragment {
    /**
     * Shared with the adapter and read by click position. It must stay in the order the rows are
     * shown, or a click acts on the wrong task.
     */
    private List<DownloadTask> tasks;
    private DownloadTaskAdapter adapter;
    private View layout;
    private RecyclerView downloadListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_download, container, false);
        downloadListView = layout.findViewById(R.id.fragmentDownload_RecyclerView);
        // The list and adapter are created only here, so addTask needs onCreateView to have run
        // first; before that both fields are null.
        tasks = new ArrayList<>();
        adapter = new DownloadTaskAdapter(getContext(), tasks);
        downloadListView.setLayoutManager(new LinearLayoutManager(getContext()));
        downloadListView.addItemDecoration(new RecyclerViewDivider(getContext(), R.drawable.shape_divider));
        downloadListView.setAdapter(adapter);

        // 点击Item暂停或继续该任务
        adapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The adapter position is used directly as an index into the fragment's list.
                DownloadTask task = tasks.get(position);
                // State 1 pauses; state 5 or 2 resumes. Any other state ignores the click.
                if (task.isState(1)) {
                    DownloadManager.pause(task);
                } else if (task.isState(5) || task.isState(2)) {
                    DownloadManager.resume(task);
                }
            }
        });
        return layout;
    }

    /**
     * 将任务添加到下载管理器并执行
     * @param url 下载地址
     * @param fileDir 保存目录
     */
    public void addTask(String url, String fileDir) {
        // The save path is the directory, a slash, then whatever FileUtil.getUrlFileName returns
        // for the URL. For example, "/sdcard/out" and a name "a.png" give "/sdcard/out/a.png".
        DownloadTask task = new DownloadTask(url, fileDir + "/" + FileUtil.getUrlFileName(url));
        // The task is started before it is listed, so its row callback is attached only when the
        // following refresh binds the row.
        DownloadManager.execute(task);
        tasks.add(task);
        adapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence getTitle() {
        return "下载";
    }

    /**
     * Binds one DownloadTask per row and keeps each row's views in step with its task through a
     * per-bind callback.
     */
    public static class DownloadTaskAdapter extends BaseAdapter<DownloadTask> {
        public DownloadTaskAdapter(final Context context, final List<DownloadTask> tasks) {
            super(context, tasks, R.layout.item_list_downloadtask);
        }


        @Override
        protected void convert(final Context context, final BaseViewHolder holder, final DownloadTask task) {
            final ProgressBar progress = holder.getView(R.id.itemListDownloadTask_ProgressBar);
            final TextView tvState = holder.getView(R.id.itemListDownloadTaskState_TextView);
            final ImageView ivOption = holder.getView(R.id.itemListDownloadTaskOption_ImageView);
            final ImageView ivCover = holder.getView(R.id.itemListDownloadTaskIcon_ImageView);

            // 设置文件名
            holder.setText(R.id.itemListDownloadTaskTitle_TextView, FileUtil.getUrlFileName(task.getInfo().url));

            // 设置初始进度
            progress.setMax(100);

            // A task already in state 4 keeps its bar hidden, as onSuccess does. Any other state
            // shows the bar, so a recycled row does not inherit a hidden one.
            if (task.getInfo().isState(4)) {
                progress.setVisibility(View.INVISIBLE);
            } else {
                progress.setVisibility(View.VISIBLE);
            }

            // 选项按钮点击弹出菜单
            ivOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, ivOption);
                    popup.inflate(R.menu.menu_download_item);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Restart reuses the same task object: it is cancelled first, then
                                // handed back to the manager.
                                case R.id.menuDownloadItem_restart:
                                    DownloadManager.cancel(task);
                                    DownloadManager.execute(task);
                                    break;
                                case R.id.menuDownloadItem_cancel:
                                    DownloadManager.cancel(task);
                                    break;

                                case R.id.menuDownloadItem_copyUrl:
                                    SystemUtil.copyTextToClipboard(context, task.getInfo().url);
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // 绑定进度更新监听器
            // A rebound row first drops the callback it gave the task it showed before.
            Object[] bound = (Object[]) holder.itemView.getTag();
            // The tag is null the first time a row view is bound. Without this removal, the old
            // task would keep writing into views that now show another task.
            if (bound != null)
                ((DownloadTask) bound[0]).removeDownloadCallback((DownloadCallback) bound[1]);
            // A fresh callback is built on every bind and captures this row's progress bar, status
            // text and cover views.
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void onStart(final DownloadInfo info) {
                    // The message code selects the status text in the handler: 0 for start and
                    // resume, 1 progress, 2 cancel, 3 wait, 4 success, 5 error.
                    handler.obtainMessage(0, new CallbackInfo(tvState, info)).sendToTarget();
                }

                @Override
                public void onProgress(DownloadInfo info) {
                    // The percentage is computed in double and truncated. For example, 512 of 2048
                    // gives 0.25 × 100 = 25. A totalLength of zero yields NaN or infinity, which
                    // the int cast turns into 0 or Integer.MAX_VALUE.
                    progress.setProgress((int)(info.currentLength * 1d / info.totalLength * 100));
                    handler.obtainMessage(1, new CallbackInfo(tvState, info)).sendToTarget();
                }

                @Override
                public void onCancel(DownloadInfo info) {
                    handler.obtainMessage(2, new CallbackInfo(tvState, info)).sendToTarget();
                }

                @Override
                public void onWait(DownloadInfo info) {
                    handler.obtainMessage(3, new CallbackInfo(tvState, info)).sendToTarget();
                }

                @Override
                public void onSuccess(final DownloadInfo info) {
                    handler.obtainMessage(4, new CallbackInfo(tvState, info)).sendToTarget();
                    // Hiding the bar and loading the downloaded file as the cover are posted to
                    // the main looper, after the status message already queued.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                            Glide.with(App.getContext()).load(new File(info.path)).centerCrop().into(ivCover);
                        }
                    });
                }

                @Override
                public void onError(DownloadInfo info) {
                    handler.obtainMessage(5, new CallbackInfo(tvState, info)).sendToTarget();

                }

                @Override
                public void onResume(final DownloadInfo info) {
                    // Resume reuses code 0, so a resumed task shows the same text as a fresh
                    // start.
                    handler.obtainMessage(0, new CallbackInfo(tvState, info)).sendToTarget();
                }
            };
            // The pair is stored in the tag so the next bind of this view can find and remove this
            // callback.
            holder.itemView.setTag(new Object[]{task, callback});
            task.addDownloadCallback(callback);
        }
        
        /**
         * One handler serves every row of this adapter. Each message carries its target TextView
         * in arg1, and the progress code also carries the DownloadInfo in arg2.
         */
        private Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CallbackInfo callback = (CallbackInfo) msg.obj;
                switch (msg.what) {
                    case 0:
                        ((TextView) callback.arg1).setText("正在开始");
                        break;
                    case 1:
                        DownloadInfo info = (DownloadInfo) callback.arg2;
                        ((TextView) callback.arg1).setText(FileUtil.formatDataSize(info.currentLength) + "/" + FileUtil.formatDataSize(info.totalLength));
                        break;
                    case 2:
                        ((TextView) callback.arg1).setText("下载取消");
                        break;
                    case 3:
                        ((TextView) callback.arg1).setText("等待开始");
                        break;
                    case 4:
                        ((TextView) callback.arg1).setText("下载完成");
                        break;
                    case 5:
                        ((TextView) callback.arg1).setText("下载失败");
                        break;
                }
            }
        };
    }

    /**
     * Bundles a message's target view and its payload so they can travel together as Message.obj.
     */
    public static class CallbackInfo {
        public Object arg1;
        public Object arg2;
        public Object arg3;

        public CallbackInfo(Object target) {
            this(target, null);
        }

        public CallbackInfo(Object target, Object info) {
            this(target, info, null);
        }

        public CallbackInfo(Object target, Object info, Object other) {
            this.arg1 = target;
            this.arg2 = info;
            this.arg3 = other;
        }
    }
}
