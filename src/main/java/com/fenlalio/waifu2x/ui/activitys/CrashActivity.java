/*
 * Shows the stack trace of a Throwable that arrives as the intent extra "exception", headed by a
 * timestamped message. If there is no extra it finishes at once. Any exception while building the
 * screen shows a toast with its text and finishes instead. Back always just finishes this activity
 * and bypasses the base class's double-press rule.
 */
package com.fenlalio.waifu2x.ui.activitys;

import adrt.ADRTLogCatReader;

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

public class CrashActivity extends BaseActivity {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Toolbar toolbar;
    private TextView errorMessageTextView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
        try {
            // If the extra is not a Throwable, the cast throws and the catch below handles it.
            final Throwable throwable = (Throwable) getIntent().getSerializableExtra("exception");
            if (throwable == null) {
                finish();
                return;
            }
            // The layout must be set before initView, because initView looks up views in it.
            setContentView(R.layout.activity_crashmessage);
            initView();
            // 将异常日志内容写入StringWriter中， 并将其转为String
            final StringWriter sw = new StringWriter();
            // printStackTrace writes the full trace, including any causes, into the StringWriter
            // through the PrintWriter.
            throwable.printStackTrace(new PrintWriter(sw));
            String errorMsg = new StringBuffer()
                    .append("很抱歉，本程序于 ").append(dateFormat.format(new Date())).append(" 抛出致命异常意外停止\n")
                    .append("虽然我已经在极力避免此界面的出现，但程序还是崩溃了\n")
                    .append("抛出的栈层信息如下，希望您及时向开发者反馈\n")
                    .append("点击返回将会终止程序 ~(*+﹏+*)~\n")
                    .append("抛出的异常信息：\n").append(sw.toString())
                    .toString();
            errorMessageTextView.setText(errorMsg);
        } catch (Exception e) {
			ToastUtil.makeText(this, "应用程序因未捕获的异常而崩溃：" + e.toString(), Toast.LENGTH_SHORT).show();
            finish();
        }
	}

    private void initView() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
        int colorWhite = getResources().getColor(android.R.color.white);
        // ARGB value for an opaque light gray, used for the toolbar subtitle.
        int colorGray = 0xFFEEEEEE;
        toolbar = findViewById(R.id.activityCrashMessage_Toolbar);
        errorMessageTextView = findViewById(R.id.activityCrashMessage_TextView);
        toolbar.setTitleTextColor(colorWhite);
        toolbar.setSubtitleTextColor(colorGray);
        toolbar.setTitle("程序崩溃信息");
    }

    @Override
    public void onBackPressed() {
        // Only this activity is finished; the base class's double-press handling and the default
        // back behaviour are skipped.
        finish();
    }


}
