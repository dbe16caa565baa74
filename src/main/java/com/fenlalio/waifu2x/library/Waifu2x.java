/*
 * Sends a local image file to a remote upscaling service as a multipart form POST and reports the
 * addresses of the processed JPEG and PNG results through a callback. The two shorter upload
 * overloads fill in medium noise reduction and no scaling, then delegate to the four-argument
 * form. That form builds the request, sends it synchronously on the calling thread with the client
 * from OkHttpUtil, and pulls both result paths out of the returned page with two patterns.
 */
package com.fenlalio.waifu2x.library;

import com.fenlalio.waifu2x.utils.OkHttpUtil;
import com.fenlalio.waifu2x.utils.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Waifu2x 超分辨率解析API
 */
public class Waifu2x
{
    /**
     * Read from the system property "waifu2x.host" when it is set, otherwise the built-in default.
     * Paths are appended without a separator, as in HOST + "Home/upload", so the value is expected
     * to end with a slash.
     */
    private static final String HOST = System.getProperty("waifu2x.host", "https://waifu2x.booru.pics/");
    private static final MediaType MEDIATYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");
    private static final MediaType MEDIATYPE_FORM_DATA = MediaType.parse("multipart/form-data");

    /**
     * The lazy .*? stops at the first ".jpg" after "/outfiles/", and the dot does not cross line
     * breaks, so each match is one short path on a single line.
     */
    private static final Pattern REGEX_JPEG_URL = Pattern.compile("/outfiles/.*?\\.jpg");
    private static final Pattern REGEX_PNG_URL = Pattern.compile("/outfiles/.*?\\.png");

    public static final String SCALE_NONE = "0";  // 缩放比例 1
    public static final String SCALE_2X = "2";  // 缩放比例 2
    public static final String NOISE_REDUCTION_NONE = "0";  // 噪点消除力度 无
    public static final String NOISE_REDUCTION_MEDIUM = "1";  // 噪点消除力度 中等
    public static final String NOISE_REDUCTION_HIGH = "2";  // 噪点消除力度 高

    public interface OnUploadFinishCallback
    {
        void onSuccess(String jpgUrl, String pngUrl, Response response);

        void onFailure(String msg);
    }


    public static void upload(String path, OnUploadFinishCallback callback) throws IOException
    {
        upload(path, NOISE_REDUCTION_MEDIUM, SCALE_NONE, callback);
    }

    public static void upload(String path, String noiseReduction, OnUploadFinishCallback callback) throws IOException
    {
        upload(path, noiseReduction, SCALE_NONE, callback);
    }

    public static void upload(String path, String noiseReduction, String scale, OnUploadFinishCallback callback) throws IOException
    {
        
        File file = new File(path);
        OkHttpClient okHttpClient = OkHttpUtil.getOkHttpClient();
        // The part is labelled image/jpeg whatever format the file actually has.
        RequestBody imgBody = RequestBody.create(MEDIATYPE_IMAGE_JPEG, file);
        RequestBody multipartBody = new MultipartBody.Builder()
                .addFormDataPart("img", file.getName(), imgBody)
                .addFormDataPart("denoise", noiseReduction)
                .addFormDataPart("scale", scale)
                .addFormDataPart("submit", "")
                .setType(MEDIATYPE_FORM_DATA)
                .build();
        Request request = new Request.Builder()
                .url(HOST + "Home/upload")
                .header("Connection", "Keep-Alive")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 7.0; MI 5s Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.109 Mobile Safari/537.36")
                .header("Referer", HOST)
                .header("Origin", HOST)
                .header("Save-Data", "on")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .header("Upgrade-Insecure-Requests", "1")
                .header("Cache-Control", "max-age=0")
                .header("Accept-Language", "zh-CN,zh;q=0.9,ja;q=0.8")
                .post(multipartBody)
                .build();
        // execute() blocks until the reply arrives. Connection failures are thrown as IOException
        // from this method and never reach onFailure.
        Response response = okHttpClient.newCall(request).execute();
        if (response.isSuccessful())
        {
            // string() reads the whole body into memory and can only be done once, so the response
            // passed to onSuccess has an already consumed body.
            String body = response.body().string();
            String jUrl = HOST + RegexUtil.matchesText(body, REGEX_JPEG_URL);
            String pUrl = HOST + RegexUtil.matchesText(body, REGEX_PNG_URL);
            callback.onSuccess(jUrl, pUrl, response);
        }
        else
        {
            // Only text reaches onFailure, so the response is closed here before the callback
            // runs.
            String msg = "ResponseCode: " + response.code() + "\n" + response.toString();
            response.close();
            callback.onFailure(msg);
        }
    }
}
