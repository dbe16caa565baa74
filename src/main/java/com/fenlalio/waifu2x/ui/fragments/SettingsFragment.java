/*
 * Edits three stored settings: noise level, scale and save path. Each one is written to the
 * preferences from PreferenceHelper as soon as its control changes. The listeners are registered
 * before init loads the stored values into the controls, so the checks and setText that init makes
 * fire those listeners and write the values back. onCheckedChanged also keeps noise "none" and
 * scale "none" from being selected together.
 */
package com.fenlalio.waifu2x.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenlalio.waifu2x.R;
import com.fenlalio.waifu2x.app.Config;
import com.fenlalio.waifu2x.helper.PreferenceHelper;

public class SettingsFragment extends TabFragment implements RadioGroup.OnCheckedChangeListener, TextWatcher {
    /**
     * All three are stored as strings. Noise uses "0", "1" or "2"; scale uses "1" or "2".
     */
    public final static String KEY_NOISE = "noise";
    public final static String KEY_SCALE = "scale";
    public final static String KEY_SAVEPATH = "save_path";
    private RadioGroup rgNoise, rgScale;
    private EditText etSavePath;
    private View layout;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every text change stores the whole current text, including an empty string when the
        // field is cleared.
        SharedPreferences.Editor editor = PreferenceHelper.getInstance(getContext()).getPreference().edit();
        editor.putString(KEY_SAVEPATH, s.toString());
        editor.apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_settings, container, false);
        rgNoise = layout.findViewById(R.id.fragmentSettingsNoise_RadioGroup);
        rgScale = layout.findViewById(R.id.fragmentSettingsScale_RadioGroup);
        etSavePath = layout.findViewById(R.id.fragmentSettingsSavePath_EditText);
        // Registered before init, so init's own check and setText calls pass through these
        // listeners.
        rgNoise.setOnCheckedChangeListener(this);
        rgScale.setOnCheckedChangeListener(this);
        etSavePath.addTextChangedListener(this);
        init();
        return layout;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences.Editor editor = PreferenceHelper.getInstance(getContext()).getPreference().edit();
        switch (checkedId) {
            // Choosing no noise while scale is already none moves the noise group to medium
            // instead, so nothing is stored for "none".
            case R.id.fragmentSettingsNoiseNone_RadioButton:
                RadioButton rbScaleNone = rgScale.findViewById(R.id.fragmentSettingsScaleNone_RadioButton);
                if (rbScaleNone.isChecked()) {
                    // check re-enters onCheckedChanged with the medium id, which stores "1". The
                    // outer editor then applies with no changes.
                    group.check(R.id.fragmentSettingsNoiseMedium_RadioButton);
                } else {
                    editor.putString(KEY_NOISE, "0");
                }
                break;
            case R.id.fragmentSettingsNoiseMedium_RadioButton:
                editor.putString(KEY_NOISE, "1");
                break;
            case R.id.fragmentSettingsNoiseHigh_RadioButton:
                editor.putString(KEY_NOISE, "2");
                break;
            case R.id.fragmentSettingsScaleNone_RadioButton:
                RadioButton rbNoiseNone = rgNoise.findViewById(R.id.fragmentSettingsNoiseNone_RadioButton);
                if (rbNoiseNone.isChecked()) {
                    // The mirror rule applies to scale: with noise at none, scale falls back to
                    // 2x, and the re-entered call stores "2".
                    group.check(R.id.fragmentSettingsScale2x_RadioButton);
                } else {
                    editor.putString(KEY_SCALE, "1");
                }
                break;
            case R.id.fragmentSettingsScale2x_RadioButton:
                editor.putString(KEY_SCALE, "2");
                break;
            default:
                break;
        }
        editor.apply();
    }

    private void init() {
        SharedPreferences pref = PreferenceHelper.getInstance(getContext()).getPreference();
        // The defaults are noise "1" (medium) and scale "2" (2x), so a first run never lands on
        // the forbidden none/none pair.
        String noise = pref.getString(KEY_NOISE, "1");
        String scale = pref.getString(KEY_SCALE, "2");
        String savePath = pref.getString(KEY_SAVEPATH, Config.DEFAULT_SAVE_PATH);
        // A stored value outside the known codes checks no button, leaving the group as the layout
        // set it.
        if (noise.equals("0")) {
            rgNoise.check(R.id.fragmentSettingsNoiseNone_RadioButton);
        } else if (noise.equals("1")) {
            rgNoise.check(R.id.fragmentSettingsNoiseMedium_RadioButton);
        } else if (noise.equals("2")) {
            rgNoise.check(R.id.fragmentSettingsNoiseHigh_RadioButton);
        }

        if (scale.equals("1")) {
            rgScale.check(R.id.fragmentSettingsScaleNone_RadioButton);
        } else if (scale.equals("2")) {
            rgScale.check(R.id.fragmentSettingsScale2x_RadioButton);
        }

        // This also fires afterTextChanged, which writes the path straight back, including the
        // default when nothing was stored.
        etSavePath.setText(savePath);
    }

    @Override
    public CharSequence getTitle() {
        return "选项";
    }
}
