/*
 * Shows a bottom-anchored picker dialog whose wheel lists the given strings starting at the first
 * one. Confirm hands the chosen string and the constructor's status value to an optional callback,
 * then closes the dialog. Cancel just closes it.
 */
package com.valnoza.app.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnoza.app.R;
import com.valnoza.app.views.dialog.BaseDialog;
import com.valnoza.app.views.wheelV.RoolView;

import java.util.List;

public class RollChooseDialogView extends BaseDialog {


    private TextView cancel, confirm;
    private RoolView loopView;
    private BackRollChoiceData mBackRollChoiceData;

    public RollChooseDialogView(Context context, final List<String> dataList,final int status) {

        super(context);

        setContentView(R.layout.dialog_rool_choose, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        getWindow().setGravity(Gravity.BOTTOM);

        // With a null or empty list the method stops here, so the wheel is never filled and
        // neither button gets a listener.
        if (dataList == null || dataList.size() <= 0)
            return;

        cancel = (TextView) findViewById(R.id.cancel);

        confirm = (TextView) findViewById(R.id.confirm);

        loopView = (RoolView) findViewById(R.id.time_loop);

        loopView.setNotLoop();

        // The wheel lays itself out for the full screen width in pixels, matching the dialog width
        // of MATCH_PARENT set above.
        loopView.measuredWidth = context.getResources().getDisplayMetrics().widthPixels;

        loopView.setTextSize(18);

        loopView.setItems(dataList);

        loopView.setCenterColor(Color.parseColor("#333333"));

        loopView.setInitPosition(0);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wheel's selected index is used directly as an index into the same list
                // passed to setItems.
                int currentItem = loopView.getSelectedItem();

                if (mBackRollChoiceData != null)
                    mBackRollChoiceData.back(dataList.get(currentItem),status);

                // The dialog is dismissed whether or not a callback was set.
                dismiss();
            }
        });
    }


    public interface BackRollChoiceData {
        public void back(String result,int status);
    }

    /**
     * The callback is read only when confirm is clicked, so it can be set any time before then.
     */
    public void setBackRollChoiceData(BackRollChoiceData mBackRollChoiceData) {
        this.mBackRollChoiceData = mBackRollChoiceData;
    }
}
