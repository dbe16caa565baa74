/*
 * Keeps a process-wide registry of download tasks, keyed by hashCode, and one shared thread pool
 * that runs them. execute registers a task once and submits it, pause and resume act only on
 * registered tasks, and cancel alone removes one. Because the queue is unbounded, the pool runs at
 * most its core size of threads and queues the rest.
 */
package com.fenlalio.waifu2x.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
  private static final Map<Integer, DownloadTask> downloadTasks = Collections.synchronizedMap(new HashMap<Integer, DownloadTask>());
  private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 5, 10, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

  public static void setPoolSize(int size) {
    threadPool.setCorePoolSize(size);
  }

  /**
   * Removing from the pool drops the task only while it is still queued; a task already running is
   * left to its own cancel.
   */
  public synchronized static void cancel(DownloadTask task) {
    if (downloadTasks.containsKey(task.hashCode())) {
      downloadTasks.remove(task.hashCode());
      threadPool.remove(task);
      task.cancel();
    }
  }
  /**
   * The task stays registered, so a later resume can still find it.
   */
  public static void pause(DownloadTask task) {
    if (downloadTasks.containsKey(task.hashCode())) {
      task.cancel();
    }
  }

  public static void resume(DownloadTask task) {
    // 2: 等待状态
    if (downloadTasks.containsKey(task.hashCode()) && task.isState(2)) {
      threadPool.execute(task);
    }
  }
  public synchronized static void execute(DownloadTask task) {
    if (!downloadTasks.containsKey(task.hashCode())) {
      downloadTasks.put(task.hashCode(), task);
    }
    // When every core thread is busy, the task about to be submitted sits in the queue, so it is
    // told to wait first.
    if (threadPool.getActiveCount() >= threadPool.getCorePoolSize()) {
      task.notifyWait();
    }
    threadPool.execute(task);
  }
  public static List<DownloadTask> getDownloadList() {
    return new ArrayList<>(downloadTasks.values());
  }
}
