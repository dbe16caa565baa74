/*
 * Base activity that adds an optional press-back-twice-to-exit rule, plus Snackbar and toast
 * helpers. Snackbars attach to a container view, which is the window's decor view unless
 * setContainer replaces it. It also offers a depth-first search for the first view of a given
 * class under a parent or under the container.
 */
package com.fenlalio.waifu2x.ui.activitys;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fenlalio.waifu2x.utils.ToastUtil;

public class BaseActivity extends AppCompatActivity {
    private boolean isDoubleClickBack = false;
    private long doubleClickBackTimer = 0;
    /**
     * Window in milliseconds in which a second back press exits.
     */
    private int DOUBLE_CLICK_BACK_SLEEP_TIME = 2000;
    private View container;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        // Set after super.onCreate so the window exists. Subclasses can later swap it through
        // setContainer.
        container = getWindow().getDecorView();
    }

    @Override
    public void onBackPressed() {
        // Example: the timer starts at 0, so the first press is at least 2000 ms past it. That
        // press stores the time, shows the hint and returns. A press within 2000 ms then finishes
        // and falls through to super; a later press restarts the cycle. With the feature off, back
        // behaves normally.
        if (isDoubleClickBack) {
            if (System.currentTimeMillis() - doubleClickBackTimer >= DOUBLE_CLICK_BACK_SLEEP_TIME) {
                doubleClickBackTimer = System.currentTimeMillis();
               showSnackbar("再按一次退出");
               return;
            } else {
                finish();
            }
        }
        super.onBackPressed();
    }
    
    public void showSnackbar(CharSequence text) {
        showSnackbar(text, null, null);
    }

    public void showSnackbar(CharSequence text, CharSequence actionText, View.OnClickListener listener) {
		// Falls back to the decor view when setContainer(null) was called or onCreate has not run
		// yet.
		Snackbar.make(container == null ? getWindow().getDecorView() : container, text, Snackbar.LENGTH_SHORT)
				.setAction(actionText, listener).show();
    }

    public void showToast(CharSequence text, int duration)  {
        ToastUtil.makeText(this, text.toString(), duration).show();
    }
    
    public void showToast(CharSequence text)  {
        showToast(text, Toast.LENGTH_SHORT);
    }

	public void setContainer(View container) {
		this.container = container;
	}

    @SuppressWarnings("unchecked")
    public <T extends View> T getChildView(View parent, Class<T> cls) {
        if (parent == null)
            return null;
        if (cls.isInstance(parent))
            return (T) parent;
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			for (int i = 0; i < group.getChildCount(); i++) {
				View view = group.getChildAt(i);
				if (cls.isInstance(view))
					return (T) view;
				if (view instanceof ViewGroup) {
					T found = getChildView(view, cls);
					if (found != null)
						return found;
				}
			}
		}
		return null;
    }
    
    public <T extends View> T getChildView(Class<T> cls) {
        // Searches from the current container, so it returns null if the container is null.
        return getChildView(container, cls);
    }

    public void setDoubleClickBack(boolean enable) {
        this.isDoubleClickBack = enable;
    }
}
