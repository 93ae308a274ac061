package com.valnoza.app.views.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog whose window takes the given size (MATCH_PARENT fills the screen's width, WRAP_CONTENT wraps).
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public void setContentView(int layoutResID, int width, int height) {
        super.setContentView(layoutResID);
        // Width and height are pixels or the LayoutParams MATCH_PARENT and WRAP_CONTENT constants.
        getWindow().setLayout(width, height);
    }
}
