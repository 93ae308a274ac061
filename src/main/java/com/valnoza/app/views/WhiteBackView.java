/*
 * Provides a back button that inflates its layout into itself and, when tapped, runs a
 * caller-supplied action or otherwise finishes the hosting activity.
 */
package com.valnoza.app.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valnoza.app.R;

public class WhiteBackView extends LinearLayout {

    public WhiteBackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor goes through initView, so inflation and the click wiring happen the
        // same way however the view is created.
        initView(context);
    }

    public WhiteBackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WhiteBackView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // The context must be an Activity, since the default click action finishes it.
        mActivity = (Activity) context;
        LayoutInflater.from(context).inflate(R.layout.view_back, this, true);
        findViewById(R.id.back_white_layout).setOnClickListener(clickListener);
    }

    public void setClickRun(Runnable clickRun) {
        this.clickRun = clickRun;
    }

    private Runnable clickRun;

    private Activity mActivity;

    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field is read at click time, so a Runnable set after inflation still takes
            // effect.
            if (clickRun == null)
                mActivity.finish();
            else
                clickRun.run();
        }
    };
}
