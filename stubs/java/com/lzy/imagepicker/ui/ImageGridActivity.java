/*
 * Stand-in for the image picker library (com.lzy.imagepicker), which no registry here serves:
 * lists the image files in the shared Pictures folder, shows each through the ImageLoader set on
 * ImagePicker, lets the user check up to the select limit and returns them as
 * ArrayList<ImageItem> under EXTRA_RESULT_ITEMS with RESULT_CODE_ITEMS. Back returns nothing.
 * Its views are built in code.
 */
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageGridActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final ArrayList<ImageItem> selected = new ArrayList<>();
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        doneButton = new Button(this);
        doneButton.setOnClickListener(this);
        list.addView(doneButton);
        // This lists only files directly in the shared Pictures folder, sorted by path. The real
        // picker queries the media store and groups images by folder.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile() || !file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    continue;
                }
                LinearLayout row = new LinearLayout(this);
                ImageView image = new ImageView(this);
                image.setBackgroundColor(0xFFCFD8DC);
                row.addView(image, new LinearLayout.LayoutParams(size, size));
                CheckBox check = new CheckBox(this);
                check.setText(file.getName());
                check.setTag(file.getPath());
                check.setOnCheckedChangeListener(this);
                row.addView(check);
                list.addView(row);
                ImagePicker.getInstance().getImageLoader().displayImage(this, file.getPath(), image, size, size);
            }
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        updateDoneButton();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        String path = (String) button.getTag();
        if (!isChecked) {
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (selected.get(i).path.equals(path)) {
                    selected.remove(i);
                }
            }
        } else if (selected.size() >= ImagePicker.getInstance().getSelectLimit()) {
            button.setChecked(false);
            Toast.makeText(this, "最多选择" + ImagePicker.getInstance().getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            ImageItem item = new ImageItem();
            item.path = path;
            selected.add(item);
        }
        updateDoneButton();
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, selected);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    private void updateDoneButton() {
        doneButton.setText("完成(" + selected.size() + "/" + ImagePicker.getInstance().getSelectLimit() + ")");
    }
}
