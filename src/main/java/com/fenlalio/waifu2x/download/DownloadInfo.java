/*
 * Holds one download's link, target path, byte counts and state. The state is volatile because the
 * transfer thread writes it while other threads may read it.
 */
package com.fenlalio.waifu2x.download;

import java.io.Serializable;

/**
 * What a DownloadTask reports. state: 1 running, 2 waiting, 4 finished, 5 failed.
 */
public class DownloadInfo implements Serializable {
  public String url;
  public String path;
  public long currentLength;
  public long totalLength;
  public volatile int state;

  public DownloadInfo(String url, String path) {
    this.url = url;
    this.path = path;
  }

  public boolean isState(int state) {
    return this.state == state;
  }
}
