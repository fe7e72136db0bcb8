package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;

/**
 * The base of the SDK's modal web dialogs. Their owners forward the activity's configuration
 * changes to onConfigurationChanged(), where a dialog rebuilds its layout.
 */
public class ZalvovanDialog extends Dialog {

    public ZalvovanDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    public void onConfigurationChanged() { }
}
