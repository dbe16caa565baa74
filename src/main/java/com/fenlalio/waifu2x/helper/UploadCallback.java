/*
 * Listener with a single progress hook that takes no arguments.
 */
package com.fenlalio.waifu2x.helper;

public interface UploadCallback {

  void onProgress();
}
