/*
 * Shows the stack trace of the Throwable passed in the "exception" intent extra, with a timestamp,
 * in a scrolling message screen. If the extra is absent, the activity finishes at once. If
 * building the screen itself fails, it shows a toast and finishes.
 */
package com.fenlalio.waifu2x.app.debug;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlalio.waifu2x.R;
import com.fenlalio.waifu2x.utils.ToastUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashActivity extends Activity {
	private Toolbar toolbar;
	private TextView errorMessageTextView;

	/**
	 * SimpleDateFormat isn't thread-safe; this instance is per activity and only used in onCreate.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		// Any exception here, such as a failed cast of the extra, falls to the catch, which shows
		// a toast and finishes.
		try {
			Throwable throwable = (Throwable) getIntent()
					.getSerializableExtra("exception");
			if (throwable == null) {
				this.finish();
			} else {
				// The layout has to be set before initView, because findViewById needs it.
				setContentView(R.layout.activity_crashmessage);
				initView();
				StringWriter sw = new StringWriter();
				// printStackTrace writes the full trace, including causes, into the StringWriter
				// so it can be shown as text.
				PrintWriter pw = new PrintWriter(sw);
				throwable.printStackTrace(pw);

				String crashMessage = "古么啦噻，本程序于 " +
						dateFormat.format(new Date()) + " 抛出致命异常而意外停止 ~>_<~\n" +
						"我已经在极力避免此界面的出现，但异常还是抛出了...(ー_ー)!!\n" +
						"抛出的栈层信息如下，希望主人及时向树状图设计者反馈 ๑乛◡乛๑\n" +
						"点击返回将会终止程序，主人可以点击下方按钮重启程序 ~(*+﹏+*)~\n" +
						"可啪的异常信息：\n" + sw.toString();
				errorMessageTextView.setText(crashMessage);
			}
		} catch (Exception e) {
			ToastUtil.makeText(this, "应用程序因未捕获的异常而崩溃：" + e.toString(), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void initView() {
		// setStatusBarColor exists only from API level 21.
		getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
		toolbar = findViewById(R.id.activityCrashMessage_Toolbar);
		errorMessageTextView = findViewById(R.id.activityCrashMessage_TextView);
		int themeColor = getResources().getColor(android.R.color.white);
		toolbar.setTitleTextColor(themeColor);
		toolbar.setSubtitleTextColor(0xffeeeeee);
		toolbar.setTitle("程序崩溃信息");
	}

	@Override
	public void onBackPressed() {
		// Back closes only this screen, without calling the default back handling.
		this.finish();
	}

}
