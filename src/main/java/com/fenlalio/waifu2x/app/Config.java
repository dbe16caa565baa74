package com.fenlalio.waifu2x.app;

import android.os.Environment;

/**
 * The path is read once, when the class is first loaded.
 */
public class Config {
    /**
     * Where results are saved unless the settings name another folder: "Waifu2x" on the device's
     * shared storage.
     */
    public static final String DEFAULT_SAVE_PATH =
            Environment.getExternalStorageDirectory().getPath() + "/Waifu2x";
}
