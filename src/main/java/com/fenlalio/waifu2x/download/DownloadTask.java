package com.fenlalio.waifu2x.download;

import com.fenlalio.waifu2x.utils.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one link to a file. A run after a part-way stop continues from where it stopped.
 */
public class DownloadTask implements Runnable {
  private static final int STATE_RUNNING = 1;
  private static final int STATE_WAIT = 2;
  private static final int STATE_FINISHED = 4;
  private static final int STATE_FAILED = 5;

  private final DownloadInfo info;
  // Callbacks are added from the main thread while a transfer reports.
  private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();
  /**
   * Set by cancel() from another thread and read by the copy loop, so it must be volatile.
   */
  private volatile boolean cancelled = false;
  private volatile Call call;
  /**
   * Read and written only inside the synchronized run(), so it needs no volatile.
   */
  private boolean stoppedPartWay = false;

  public DownloadTask(String url, String path) {
    info = new DownloadInfo(url, path);
  }

  public DownloadInfo getInfo() {
    return info;
  }

  public boolean isState(int state) {
    return info.isState(state);
  }

  /**
   * A callback added after the task has finished or failed is told so at once, as a row bound
   * late must still show the outcome.
   */
  public void addDownloadCallback(DownloadCallback callback) {
    callbacks.add(callback);
    if (info.isState(STATE_FINISHED)) {
      callback.onSuccess(info);
    } else if (info.isState(STATE_FAILED)) {
      callback.onError(info);
    }
  }

  public void removeDownloadCallback(DownloadCallback callback) {
    callbacks.remove(callback);
  }

  /**
   * Queued behind running tasks.
   */
  public void notifyWait() {
    info.state = STATE_WAIT;
    for (DownloadCallback callback : callbacks) {
      callback.onWait(info);
    }
  }

  /**
   * Stops a running transfer, which then reports onCancel; the task waits to be run again. A
   * queued task reports onCancel at once.
   */
  public void cancel() {
    if (info.isState(STATE_RUNNING)) {
      cancelled = true;
      info.state = STATE_WAIT;
      Call current = call;
      if (current != null) {
        // Cancelling the call makes a blocked read throw, so the run ends without waiting for the
        // next chunk.
        current.cancel();
      }
    } else if (info.isState(STATE_WAIT)) {
      // A queued task has nothing to stop; its state stays WAIT.
      for (DownloadCallback callback : callbacks) {
        callback.onCancel(info);
      }
    }
  }

  /**
   * Synchronized so two runs of one task never write the same file at once; a second run waits for
   * the first.
   */
  @Override
  public synchronized void run() {
    cancelled = false;
    // Only a run after a cancel that had received bytes resumes; a run after finishing or failing
    // starts over.
    boolean resume = stoppedPartWay;
    stoppedPartWay = false;
    info.state = STATE_RUNNING;
    if (!resume) {
      info.currentLength = 0;
      info.totalLength = 0;
    }
    for (DownloadCallback callback : callbacks) {
      if (resume) {
        callback.onResume(info);
      } else {
        callback.onStart(info);
      }
    }
    Request.Builder request = new Request.Builder().url(info.url);
    if (resume) {
      // Asks for the bytes after those already written, e.g. "bytes=40960-" after 40960 bytes.
      request.header("Range", "bytes=" + info.currentLength + "-");
    }
    call = OkHttpUtil.getOkHttpClient().newCall(request.build());
    try (Response response = call.execute()) {
      ResponseBody body = response.body();
      if (!response.isSuccessful()) {
        throw new IOException("ResponseCode: " + response.code());
      }
      if (response.code() != 206) {
        // The whole file comes back: write it from the start.
        info.currentLength = 0;
      }
      // For a 206 this adds the remaining length to the bytes held, e.g. 40960 + 57344 = 98304.
      info.totalLength = info.currentLength + body.contentLength();
      File file = new File(info.path);
      // Creates missing folders; if that fails, opening the file throws and the task reports
      // onError.
      file.getParentFile().mkdirs();
      // Appends only when continuing from a nonzero length; otherwise any earlier file is cut to
      // zero.
      try (InputStream in = body.byteStream();
           OutputStream out = new FileOutputStream(file, info.currentLength > 0)) {
        byte[] buffer = new byte[8192];
        int n;
        // The flag is checked before each read, so a cancel stops after at most one more chunk.
        while (!cancelled && (n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          info.currentLength += n;
          for (DownloadCallback callback : callbacks) {
            callback.onProgress(info);
          }
        }
      }
      if (!cancelled) {
        info.state = STATE_FINISHED;
        for (DownloadCallback callback : callbacks) {
          callback.onSuccess(info);
        }
      }
    } catch (IOException e) {
      // The IOException raised by cancelling the call is not reported as a failure.
      if (!cancelled) {
        info.state = STATE_FAILED;
        for (DownloadCallback callback : callbacks) {
          callback.onError(info);
        }
      }
    }
    // Runs after the catch too, so a cancel that made the read throw still reports onCancel.
    if (cancelled) {
      // With no bytes received there is nothing to continue, so the next run starts over.
      stoppedPartWay = info.currentLength > 0;
      for (DownloadCallback callback : callbacks) {
        callback.onCancel(info);
      }
    }
  }
}
