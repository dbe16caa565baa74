package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensWithThreeTabsAndTheButton() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.activityMain_TabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("上传", tabs.getTabAt(0).getText());
        assertEquals("下载", tabs.getTabAt(1).getText());
        assertEquals("选项", tabs.getTabAt(2).getText());
        FloatingActionButton button = activity.findViewById(R.id.activityMain_FloatingActionButton);
        assertTrue(button.isShown());
    }
}
