/*
 * Callback contract for download lifecycle events: each method receives the task's DownloadInfo
 * when it waits, starts, resumes, progresses, succeeds, fails or is cancelled.
 */
package com.fenlalio.waifu2x.download;

import java.io.Serializable;

public interface DownloadCallback extends Serializable {

  // 等待回调
  void onWait(DownloadInfo downloadInfo);
  // 开始回调
  void onStart(DownloadInfo downloadInfo);
  // 恢复回调
  void onResume(DownloadInfo downloadInfo);
  // 进度回调（下载中）
  void onProgress(DownloadInfo downloadInfo);
  // 成功回调
  void onSuccess(DownloadInfo downloadInfo);
  // 失败回调
  void onError(DownloadInfo downloadInfo);
  // 取消回调
  void onCancel(DownloadInfo downloadInfo);
}
