/*
 * No-op implementation of DownloadCallback in which every method does nothing, so a subclass can
 * override only the events it needs.
 */
package com.fenlalio.waifu2x.download;

/**
 * 回调的简单实现
 */
public class SimpleCallback implements DownloadCallback {

  @Override
  public void onWait(DownloadInfo downloadInfo) { }

  @Override
  public void onStart(DownloadInfo downloadInfo) { }

  @Override
  public void onResume(DownloadInfo downloadInfo) { }

  @Override
  public void onProgress(DownloadInfo downloadInfo) {

  }

  @Override
  public void onSuccess(DownloadInfo downloadInfo) {

  }

  @Override
  public void onError(DownloadInfo downloadInfo) { }

  @Override
  public void onCancel(DownloadInfo downloadInfo) { }
}
