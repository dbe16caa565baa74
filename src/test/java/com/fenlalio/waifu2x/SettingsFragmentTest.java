/*
 * Checks the settings screen of MainActivity against SharedPreferences in both directions. A noise
 * value stored before start must show on the radio buttons, and each click or edit must reach
 * "noise", "scale" or "save_path" at once. It also checks that "no noise" and "no scale" can't
 * both be chosen. A picture picked afterwards must yield an upload task that carries the last
 * stored pair and still gets image links.
 */
package com.fenlalio.waifu2x;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fenlalio.waifu2x.app.Config;
import com.fenlalio.waifu2x.helper.PreferenceHelper;
import com.fenlalio.waifu2x.helper.UploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Test
    public void showsStoredValuesStoresEachChoiceAndKeepsTheNonesApart() throws Exception {
        // Written before AppDriver.start(), so the first checks see a stored value: noise "2" must
        // appear as the high button, while scale, never stored, must fall back to 2x.
        SharedPreferences preference = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getPreference();
        // commit() writes synchronously, so the value is in place before the activity reads it.
        preference.edit().putString("noise", "2").commit();
        AppDriver.picture("settings.png", 20, 20);
        MainActivity activity = AppDriver.start();
        RadioGroup noise = activity.findViewById(R.id.fragmentSettingsNoise_RadioGroup);
        RadioGroup scale = activity.findViewById(R.id.fragmentSettingsScale_RadioGroup);
        EditText savePath = activity.findViewById(R.id.fragmentSettingsSavePath_EditText);
        assertEquals(R.id.fragmentSettingsNoiseHigh_RadioButton, noise.getCheckedRadioButtonId());
        assertEquals(R.id.fragmentSettingsScale2x_RadioButton, scale.getCheckedRadioButtonId());
        assertEquals(Config.DEFAULT_SAVE_PATH, savePath.getText().toString());

        // Scale "none" is stored as "1", while noise uses "0" for none, "1" for medium and "2" for
        // high.
        activity.findViewById(R.id.fragmentSettingsScaleNone_RadioButton).performClick();
        assertEquals("1", preference.getString("scale", null));
        // No noise reduction and no scaling exclude each other: noise goes back to medium.
        activity.findViewById(R.id.fragmentSettingsNoiseNone_RadioButton).performClick();
        assertEquals(R.id.fragmentSettingsNoiseMedium_RadioButton, noise.getCheckedRadioButtonId());
        assertEquals("1", preference.getString("noise", null));

        // Scale goes back to 2x first, so choosing no noise is allowed this time and stores "0"
        // instead of being turned into medium.
        activity.findViewById(R.id.fragmentSettingsScale2x_RadioButton).performClick();
        activity.findViewById(R.id.fragmentSettingsNoiseNone_RadioButton).performClick();
        assertEquals("0", preference.getString("noise", null));
        // The mirror rule: the scale goes back to 2x.
        activity.findViewById(R.id.fragmentSettingsScaleNone_RadioButton).performClick();
        assertEquals(R.id.fragmentSettingsScale2x_RadioButton, scale.getCheckedRadioButtonId());
        assertEquals("2", preference.getString("scale", null));

        // The test expects the path to reach the preference straight from setText, with no confirm
        // step.
        savePath.setText("/sdcard/results");
        assertEquals("/sdcard/results", preference.getString("save_path", null));

        // The task is expected to take the values stored when it is picked: the last changes left
        // noise "0" and scale "2".
        AppDriver.pick(activity, "settings.png");
        final List<UploadTask> tasks = AppDriver.tasks(activity, R.id.fragmentUpload_RecyclerView);
        assertEquals("0", tasks.get(0).getNoiseReduction());
        assertEquals("2", tasks.get(0).getScale());
        // The upload with noise "0" must still end with image links, not just be queued.
        AppDriver.waitFor("the upload", () -> tasks.get(0).getInfo().getImageUrls() != null);
    }
}
