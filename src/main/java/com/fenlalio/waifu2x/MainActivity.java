/*
 * Lets the user pick images from the floating button, drops any that fail a size check, and queues
 * the rest as upload tasks carrying the saved noise and scale settings. When an upload succeeds,
 * its URL is passed to the download tab together with the saved save path. The upload, download
 * and settings tabs live in a ViewPager backed by TabPagerAdapter. onCreate must bind views before
 * anything touches them.
 */
package com.fenlalio.waifu2x;

import adrt.ADRTLogCatReader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.fenlalio.waifu2x.app.Config;
import com.fenlalio.waifu2x.helper.BindView;
import com.fenlalio.waifu2x.helper.BindViewInstaller;
import com.fenlalio.waifu2x.helper.PreferenceHelper;
import com.fenlalio.waifu2x.helper.UploadTask;
import com.fenlalio.waifu2x.ui.activitys.BaseActivity;
import com.fenlalio.waifu2x.ui.fragments.DownloadFragment;
import com.fenlalio.waifu2x.ui.fragments.SettingsFragment;
import com.fenlalio.waifu2x.ui.fragments.TabFragment;
import com.fenlalio.waifu2x.ui.fragments.UploadFragment;
import com.fenlalio.waifu2x.utils.FileUtil;
import com.fenlalio.waifu2x.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Request code for the picker; onActivityResult only queues images when the result carries
	 * this value.
	 */
	private static final int IMAGE_PICKER = 0x00;

	/**
	 * These fields are filled by BindViewInstaller.processBindView in onCreate and stay null
	 * before that.
	 */
	@BindView(R.id.activityMainContainer_CoordinatorLayout)
	private CoordinatorLayout container;


	@BindView(R.id.activityMain_Toolbar)
	private Toolbar toolbar;
	@BindView(R.id.activityMain_TabLayout)
	private TabLayout tabLayout;
	@BindView(R.id.activityMain_ViewPager)
	private ViewPager fragmentPager;
	@BindView(R.id.activityMain_FloatingActionButton)
	private FloatingActionButton actionButton;


	/**
	 * Each fragment is created once in onCreate; uploadFragment also receives tasks from
	 * onActivityResult.
	 */
	private UploadFragment uploadFragment;
	private DownloadFragment downloadFragment;
	private SettingsFragment settingsFragment;

	@Override
	public void onClick(View v) {
		// Only the floating button is handled; it opens the picker grid, and the picker's answer
		// comes back through onActivityResult with IMAGE_PICKER.
		switch (v.getId()) {
			case R.id.activityMain_FloatingActionButton: {
				Intent intent = new Intent(this, com.lzy.imagepicker.ui.ImageGridActivity.class);
				startActivityForResult(intent, IMAGE_PICKER);
			} break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must follow setContentView so the ids resolve, and precede setContainer(container),
		// which would otherwise get null.
		BindViewInstaller.processBindView(this);
		setContainer(container);
		uploadFragment = new UploadFragment();
		// The callback reads downloadFragment, which is only assigned a few lines later; this
		// works because the field is read when an upload succeeds, not when the callback is built.
		uploadFragment.setOnUploadSuccessCallback(new UploadFragment.OnUploadSuccessCallback() {
			@Override
			public void onUploadSuccess(String url) {
				downloadFragment.addTask(url, PreferenceHelper.getInstance(MainActivity.this)
						.getPreference().getString(SettingsFragment.KEY_SAVEPATH, Config.DEFAULT_SAVE_PATH));
			}
		});
		downloadFragment = new DownloadFragment();
		settingsFragment = new SettingsFragment();
		// 设置页面适配器ViewPager
		List<TabFragment> fragmentList = new ArrayList<>();
		fragmentList.add(uploadFragment);
		fragmentList.add(downloadFragment);
		fragmentList.add(settingsFragment);
		// The adapter keeps the same list object, so setItem changes what these tabs show.
		fragmentPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragmentList));
		// A limit of Integer.MAX_VALUE keeps every tab's page alive instead of destroying pages
		// far from the current one.
		fragmentPager.setOffscreenPageLimit(Integer.MAX_VALUE);
		tabLayout.setupWithViewPager(fragmentPager);
		tabLayout.setTabTextColors(getResources().getColor(R.color.white_translucent)
				, getResources().getColor(R.color.white));
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
		tabLayout.setSelected(false);
		//初始化
		actionButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with any other result code are ignored silently; the toast shows only when the
		// picker result has no data or a different request code.
		if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
			if (data != null && requestCode == IMAGE_PICKER) {
				ArrayList<ImageItem> images = (ArrayList<ImageItem>)
						data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
				for (ImageItem item : images) {
					// 判断宽高是否超过限制
					String path = item.path;
					String message = checkImageSize(path);
					if (message == null) {
						SharedPreferences preference =
								PreferenceHelper.getInstance(MainActivity.this).getPreference();
						// Preferences are read once per image, defaulting to noise "1" and scale
						// "2" when unset.
						String noise = preference.getString(SettingsFragment.KEY_NOISE, "1");
						String scale = preference.getString(SettingsFragment.KEY_SCALE, "2");
						uploadFragment.addTask(new UploadTask(path, noise, scale));
					}
				}
			} else {
				ToastUtil.makeText(MainActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns null when the image is acceptable, otherwise a message. 2621440 bytes is 2560 ×
	 * 1024, i.e. 2560 KB; a 3000000-byte file fails here without ever being decoded.
	 */
	private String checkImageSize(String path) {
		String message = null;
		if (FileUtil.getLength(path) > 2621440) {
			message = "图片大小不能大于2560KB";
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile only reads the dimensions into
			// outWidth/outHeight without allocating pixels. A 2560 × 1440 image passes; 2561 × 100
			// fails, because either side over 2560 is enough.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth > 2560 ||
					opts.outHeight > 2560) {
				message = "图片分辨率不能大于2560 * 2560";
			}
		}
		return message;
	}


	/**
	 * Pager adapter over a fixed list of tab fragments that also remembers which page is currently
	 * primary.
	 */
	public static class TabPagerAdapter extends FragmentPagerAdapter {
		private List<TabFragment> fragmentList = null;
		private TabFragment currentFragment = null;

		public TabPagerAdapter(FragmentManager fragmentManager,
							   List<TabFragment> fragmentList) {
			super(fragmentManager);
			this.fragmentList = fragmentList;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// ViewPager calls this when the shown page changes, so getCurrentFragment follows the
			// visible tab.
			currentFragment = (TabFragment) object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as changed whenever
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}

		public TabFragment getCurrentFragment() {
			return currentFragment;
		}

		@Override
		public TabFragment getItem(int position) {
			return fragmentList.get(position);
		}

		public void setItem(int position, TabFragment fragment) {
			fragmentList.set(position, fragment);
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from each fragment's getTitle; setupWithViewPager uses them for the tab
			// labels.
			return fragmentList.get(position).getTitle();
		}
	}
}
