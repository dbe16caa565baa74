/*
 * Runs upload tasks on a fixed pool of two threads, so at most two uploads proceed at once and the
 * rest queue.
 */
package com.fenlalio.waifu2x.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传主要线程池
 */
public class UploadManager {
  private static ExecutorService executor = Executors.newFixedThreadPool(2);
  public static void execute(UploadTask task) {
    executor.execute(task);
  }
}
