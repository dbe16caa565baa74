/*
 * Application subclass that stores itself in a static field so getContext can hand out the app
 * context anywhere. At startup it sets up logging and crash capture, and configures the shared
 * ImagePicker singleton that MainActivity's picker screen uses.
 */
package com.fenlalio.waifu2x.app;

import adrt.ADRTLogCatReader;

import android.app.Application;
import android.content.Context;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.view.CropImageView;
import com.fenlalio.waifu2x.app.debug.CrashHandler;
import com.fenlalio.waifu2x.helper.GlideImageLoader;
import com.fenlalio.waifu2x.utils.LogUtil;

public class App extends Application {
    /**
     * Stays null until onCreate runs init.
     */
    private static App app = null;

    public static Context getContext() {
        return App.app;
    }

    @Override
    public void onCreate() {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate();
        this.init(); // 初始化
    }

    private void init() {
        // Set first so getContext already works while the remaining setup runs.
        App.app = this;
        // Log输出初始化
        LogUtil.init(System.out);
        // crash捕获
        CrashHandler.getInstance().init(this);
        // 图片选择器初始化
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new GlideImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(false);                     //显示拍照按钮
        imagePicker.setCrop(true);                            //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(true);                   //是否按矩形区域保存
        // Up to 20 images can come back to MainActivity in one result, and each one is
        // size-checked separately.
        imagePicker.setSelectLimit(20);                       //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);                       //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);                      //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);                         //保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);                         //保存文件的高度。单位像素
    }

}
