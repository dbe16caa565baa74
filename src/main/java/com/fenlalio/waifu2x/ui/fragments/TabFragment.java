package com.fenlalio.waifu2x.ui.fragments;

import android.support.v4.app.Fragment;

/**
 * A base class for a Fragment shown as a tab.
 */
public abstract class TabFragment extends Fragment {
    /**
     * @return The title of the tab for this Fragment.
     */
    public abstract CharSequence getTitle();
}
