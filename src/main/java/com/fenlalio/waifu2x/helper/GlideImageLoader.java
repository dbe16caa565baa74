/*
 * Adapts Glide to the image picker's ImageLoader interface, loading through the application
 * context and resizing each image to the requested width and height.
 */
package com.fenlalio.waifu2x.helper;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lzy.imagepicker.loader.ImageLoader;
import com.fenlalio.waifu2x.app.App;

public class GlideImageLoader implements ImageLoader {
  @Override
  public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
    // NONE writes nothing to the disk cache for thumbnails, so repeat loads come from memory or
    // the source path.
    Glide.with(App.getContext())
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .override(width, height)
        .into(imageView);
  }

  @Override
  public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
    // RESULT keeps the resized image on disk, so reopening a preview at the same size can skip
    // decoding the original.
    Glide.with(App.getContext())
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.RESULT)
        .override(width, height)
        .into(imageView);
  }

  @Override
  public void clearMemoryCache() {
    try {
      //判断当前是否在主线程
      if (Looper.myLooper() == Looper.getMainLooper()) {
        Glide.get(App.getContext()).clearMemory();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
