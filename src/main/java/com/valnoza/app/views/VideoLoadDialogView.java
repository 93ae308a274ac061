/*
 * Shows a dialog built from a fixed layout whose hang-up button finishes the activity that opened
 * it rather than just dismissing the dialog.
 */
package com.valnoza.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valnoza.app.R;

public class VideoLoadDialogView extends Dialog {

    private Activity mActivity;

    public VideoLoadDialogView(Context context) {
        super(context);
        // The cast needs an Activity context; any other Context throws ClassCastException here.
        this.mActivity = (Activity) context;
        initDialog();
    }

    private void initDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_video, null);
        TextView hangUpBtn = (TextView) view.findViewById(R.id.btn_hangUpInComingCall);
        hangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        super.setContentView(view);
    }

}
