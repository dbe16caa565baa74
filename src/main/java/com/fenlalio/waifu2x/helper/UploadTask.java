/*
 * Runs one Waifu2x upload of an image with the chosen noise-reduction and scale settings and
 * reports the result. The task's ResponseInfo moves from WAIT when built to START when run, then
 * to ERROR or SUCCESS once FinishCallback receives the outcome, whether Waifu2x reports it or an
 * IOException is thrown. FinishCallback records the state and data first, then forwards the same
 * outcome to each registered listener.
 */
package com.fenlalio.waifu2x.helper;

import com.fenlalio.waifu2x.library.waifu2x.Waifu2x;
import com.fenlalio.waifu2x.library.waifu2x.Waifu2x.OnUploadFinishCallback;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;

public class UploadTask implements Runnable {
  private ResponseInfo info = new ResponseInfo();
  private String imagePath;
  private String noiseReduction;
  private String scale;
  /**
   * CopyOnWriteArrayList lets listeners be added or removed while a notification loop iterates its
   * own snapshot.
   */
  private List<OnUploadFinishCallback> callbacks;

  public UploadTask(String imagePath, String noiseReduction, String scale) {
    this.imagePath = imagePath;
    this.noiseReduction = noiseReduction;
    this.scale = scale;
    callbacks = new CopyOnWriteArrayList<>();
    // A task still queued in the upload pool already reports STATE_WAIT before run starts.
    info.updateStateCode(ResponseInfo.STATE_WAIT);
  }

  public ResponseInfo getInfo() {
    return info;
  }

  /**
   * The path, noise reduction and scale are read when run builds the Waifu2x request, so changing
   * them afterwards does not alter an upload already started.
   */
  public void setImagePath(String imagePath) {
    this.imagePath = imagePath;
  }

  public String getImagePath() {
    return imagePath;
  }

  public void setNoiseReduction(String noiseReduction) {
    this.noiseReduction = noiseReduction;
  }

  public String getNoiseReduction() {
    return noiseReduction;
  }

  public void setScale(String scale) {
    this.scale = scale;
  }

  public String getScale() {
    return scale;
  }

  public void addCallback(OnUploadFinishCallback callback) {
    callbacks.add(callback);
  }

  public void removeCallback(OnUploadFinishCallback callback) {
    callbacks.remove(callback);
  }

  /**
   * Returns the size read just after clearing, which is zero unless another thread added a
   * listener in between.
   */
  public int removeAllCallback() {
    callbacks.clear();
    return callbacks.size();
  }

  @Override
  public void run() {
    try {
      info.updateStateCode(ResponseInfo.STATE_START);
      // Failures reported through FinishCallback set STATE_ERROR and notify callbacks. The
      // IOException path below hands thrown failures to it too.
      new Waifu2x(imagePath)
          .setNoiseReduction(noiseReduction)
          .setScale(scale)
          .upload(new FinishCallback());
    } catch (IOException e) {
      // The full stack trace is passed as the error message text, through the same failure path
      // as a refused upload.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      new FinishCallback().onFailure(sw.toString());
    }
  }

  /**
   * Inner class, so it writes the enclosing task's info, including ResponseInfo's private fields,
   * and reads its listener list.
   */
  class FinishCallback implements OnUploadFinishCallback {
    @Override
    public void onFailure(String errorMessage) {
      // State and message are set before listeners run, so a listener that reads getInfo sees the
      // failure.
      info.updateStateCode(ResponseInfo.STATE_ERROR);
      info.errorMessage = errorMessage;
      for (OnUploadFinishCallback callback : callbacks) {
        callback.onFailure(errorMessage);
      }
    }

    @Override
    public void onSuccess(String fileName, String md5, Response response) {
      info.updateStateCode(ResponseInfo.STATE_SUCCESS);
      // Index 0 holds the file name and index 1 the MD5 value.
      info.imageUrls = new String[]{fileName, md5};
      for (OnUploadFinishCallback callback : callbacks) {
        callback.onSuccess(fileName, md5, response);
      }
    }
  }

  /**
   * Mutable result of one upload: stateCode holds one of the STATE constants, errorMessage is set
   * only on failure and imageUrls only on success.
   */
  public static class ResponseInfo {
    public static final int STATE_ERROR = 0;
    public static final int STATE_START = 1;
    public static final int STATE_WAIT = 2;
    public static final int STATE_CANCLE = 3;
    public static final int STATE_SUCCESS = 4;
    private String errorMessage;
    private String[] imageUrls;
    private int stateCode;

    public int getStateCode() {
      return stateCode;
    }

    public void updateStateCode(int stateCode) {
      this.stateCode = stateCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public String[] getImageUrls() {
      return imageUrls;
    }
  }

  /**
   * Uses the same state codes as ResponseInfo, paired with a single image URL instead of an error
   * message and URL pair.
   */
  public static class UploadInfo {
    public static final int STATE_ERROR = 0;
    public static final int STATE_START = 1;
    public static final int STATE_WAIT = 2;
    public static final int STATE_CANCLE = 3;
    public static final int STATE_SUCCESS = 4;

    private String imageUrl;
    private int stateCode;

    public void setImageUrl(String imageUrl) {
      this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
      return imageUrl;
    }

    public int getStateCode() {
      return stateCode;
    }

    public void updateStateCode(int stateCode) {
      this.stateCode = stateCode;
    }
  }
}
