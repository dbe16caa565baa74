/*
 * Sends one image to a waifu2x web service and hands the resulting image addresses to a callback.
 * The constructor fixes the file, the setters choose the denoise and scale form values, and
 * upload() posts everything as a multipart form. upload() then reads the reply page. If the page
 * holds a quoted hash, it polls the service's Show page until a JPEG link appears; otherwise it
 * takes the links from the page directly. The blocking network calls and sleeps run on the calling
 * thread.
 */
package com.fenlalio.waifu2x.library.waifu2x;

import com.fenlalio.waifu2x.utils.OkHttpUtil;
import com.fenlalio.waifu2x.utils.RegexUtil;
import com.fenlalio.waifu2x.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * waifu2x-在线Api
 *
 */
public class Waifu2x {
	/*************************************************************
	 * Keys
	 *************************************************************/
	// denoise level
	public static final String KEY_NOISE_REDUCTION_NONE = "0";
	/**
	 * Denoise values are sent unchanged as the "denoise" form field; NONE is "0", and higher
	 * strings ask for stronger noise removal.
	 */
	public static final String KEY_NOISE_REDUCTION_MEDIUM = "1";
	public static final String KEY_NOISE_REDUCTION_HIGH = "2";
	// scale level
	public static final String KEY_SCALE_NONE = "1";
	/**
	 * Scale values are sent unchanged as the "scale" form field, so "1" keeps the size and "2"
	 * doubles it.
	 */
	public static final String KEY_SCALE_2X = "2";
	
	/*************************************************************
	 * Constants
	 *************************************************************/
	private static final String HOST = System.getProperty("waifu2x.host", "https://waifu2x.booru.pics/");
	private static final MediaType MEDIATYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");
	private static final MediaType MEDIATYPE_FORM_DATA = MediaType.parse("multipart/form-data");
	/**
	 * The reluctant ".*?" stops at the first ".jpg" after "/outfiles/", so each pattern yields the
	 * first matching path in the text.
	 */
	private static final Pattern REGEX_JPEG_URL = Pattern.compile("/outfiles/.*?\\.jpg");
	private static final Pattern REGEX_PNG_URL = Pattern.compile("/outfiles/.*?\\.png");
	/**
	 * Finds a quoted string joined by '+' or whitespace to a following quoted ".jpg". Group 1 is
	 * the inner text of that first quoted string, which becomes the hash for the Show page.
	 */
	private static final Pattern REGEX_JS_URL = Pattern.compile("[\\+\\s]+?\"([^\"]*?)\"[\\+\\s]+?\"\\.jpg\"");
	/**
	 * The Show page is polled at most this many times, 2 seconds apart, before the upload fails.
	 */
	private static final int MAX_POLLS = 30;

	/**
	 * Defaults are the strongest denoise and 2x scale until a setter changes them.
	 */
	private String noiseReduction = KEY_NOISE_REDUCTION_HIGH;
	private String scale = KEY_SCALE_2X;
	private String imagePath;
	
	/*************************************************************
	 * Constructor
	 *************************************************************/
	/**
	 * Waifu2x
	 * @param imagePath 要处理的图片路径
	 */
    public Waifu2x(String imagePath) {
        this.imagePath = imagePath;
    }
    /**
     * 执行转换
     * @param callback 回调
     * @throws IOException
     */
	public void upload(OnUploadFinishCallback callback) throws IOException {
        // Image
        File file = new File(imagePath);
		OkHttpClient okHttpClient = OkHttpUtil.getOkHttpClient();
		// The file is always labelled image/jpeg, whatever its real format.
		RequestBody body = RequestBody.create(MEDIATYPE_IMAGE_JPEG, file);
		// RequestBody
		RequestBody formBody = new MultipartBody.Builder()
				.addFormDataPart("img", file.getName(), body)
				.addFormDataPart("denoise", noiseReduction)
				.addFormDataPart("scale", scale)
                .addFormDataPart("submit", "")
				.setType(MEDIATYPE_FORM_DATA)
				.build();
        Request request = new Request.Builder()
				.url(HOST + "Home/upload")
                .header("Connection", "Keep-Alive")
				.header("User-Agent", "Mozilla/5.0 (Linux; Android&8 7.0; MI 5s Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/65.0.3325.109 Mobile Safari/537.36")
                .header("Referer", HOST)
                .header("Origin", HOST)
                .header("Save-Data", "on")
				.header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
				.header("Cache-Control", "max-age=0")
                .post(formBody)
                .build();
        // A synchronous call, so the thread blocks until the server replies or the client's
        // timeout fails it with an IOException.
        Response response = okHttpClient.newCall(request).execute();
        // Response
        if (response.isSuccessful()) {
            // Reads the whole body as a string and consumes it. The response passed to onSuccess
            // therefore has no readable body left.
            String responseBody = response.body().string();
            // A null result is treated as "no hash in the page", which picks the direct-link
            // branch below.
            String urlJS = RegexUtil.matchesText(responseBody, REGEX_JS_URL, 1);
            String urlJPEG, urlPNG;
            // 从JS里获取哈希值 + Show页重新获取图片地址
            if (urlJS == null){
                urlJPEG = HOST + RegexUtil.matchesText(responseBody, REGEX_JPEG_URL);
                urlPNG = HOST + RegexUtil.matchesText(responseBody, REGEX_PNG_URL);
            } else {
                String urlHash = HOST + "Home/show?hash="
                        + urlJS;
                String jsonText = "";
                int polls = 0;
                // 轮询Show页，直到其中出现图片地址；MAX_POLLS次后仍没有则抛出IOException
                do {
                    // polls is checked and then incremented. It passes at 0 through 29, which
                    // allows 30 Show requests, and throws once it reaches 30. The loop repeats
                    // while the latest page text has no non-blank JPEG link.
                    if (polls++ == MAX_POLLS)
                        throw new IOException("No image link after " + MAX_POLLS + " polls of " + urlHash);
                    // Waits 2 seconds before each poll, including the first, so the server has
                    // time to finish. An interrupt stops the upload.
                    try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
                    // 重建请求
                    Response showResponse = okHttpClient.newCall(request.newBuilder().url(urlHash).build()).execute();
                    // On a failed poll only the response is closed. jsonText keeps its previous
                    // value, which is empty at first, so the loop simply tries again.
                    if(showResponse.isSuccessful())
                        jsonText = showResponse.body().string();
                    else
                        showResponse.close();
                } while (TextUtil.isEmptyTrim(RegexUtil.matchesText(jsonText, REGEX_JPEG_URL)));
                urlJPEG = HOST + RegexUtil.matchesText(jsonText, REGEX_JPEG_URL);
                urlPNG = HOST + RegexUtil.matchesText(jsonText, REGEX_PNG_URL);
            }
            System.out.println(responseBody);
            // The callback runs on the uploading thread and receives the original upload response,
            // not a Show page response.
            callback.onSuccess(urlJPEG, urlPNG, response);
        } else {
            // The failure message holds the status code on its own line, followed by the
            // response's toString summary.
            String error = new StringBuffer()
                    .append("ResponseCode: ").append(response.code() + "\n")
                    .append(response.toString())
                    .toString();
            // Closed before the callback, since onFailure gets only the text and not the response.
            response.close();
            callback.onFailure(error);
        }
    }

    /**
     * 设置 放大等级
     * @param levelKey 等级
     * @return 自身
     */
	public Waifu2x setScale(String levelKey) {
	    // No check is made, so any string, not only the KEY_SCALE values, is sent as the scale
	    // field.
	    this.scale = levelKey;
	    return this;
    }
    /**
     * 获取 放大等级
     * @return 放大等级
     */
	public String getScale() {
		return scale;
	}

    /**
     * 设置 降噪等级
     * @param levelKey 等级
     * @return 自身
     */
	public Waifu2x setNoiseReduction(String levelKey) {
        // No check is made, so any string is sent as the denoise field.
        this.noiseReduction = levelKey;
        return this;
    }
    /**
     * 获取 降噪等级
     * @return 降噪等级
     */
	public String getNoiseReduction() {
		return noiseReduction;
	}

	/**
	 * 转换完成回调方法
	 *
	 */
	public interface OnUploadFinishCallback {
	    /**
         * 成功加载回调
         * @param urlJPEG 返回的jpeg图片地址
         * @param urlPNG 返回的png图片地址
         * @param response  返回的Response结果
         */
		void onSuccess(String urlJPEG, String urlPNG, Response response);

        /**
         * 失败加载回调
         * @param error  请求失败的异常消息
         */
		void onFailure(String error);
	}
}
