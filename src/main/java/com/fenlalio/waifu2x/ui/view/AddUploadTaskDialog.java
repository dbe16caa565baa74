/*
 * A dialog fragment whose content comes from the dialog_add_uploadtask layout; the inflated view
 * is also kept in a field.
 */
package com.fenlalio.waifu2x.ui.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlalio.waifu2x.R;

public class AddUploadTaskDialog extends DialogFragment {
    private View layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the dialog; it is only returned here, not
        // added to the container.
        layout = inflater.inflate(R.layout.dialog_add_uploadtask, container, false);
        return layout;
    }
}
