/*
 * Shows one image in a MatrixImageView, loading through Glide the path passed as the "IMG" extra
 * (as BrivaroCaptureActivity sends it). If the path is missing or empty, the view stays blank.
 */
package com.valnoza.app.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.valnoza.app.R;
import com.valnoza.app.views.MatrixImageView;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;

public class BrivaroLookPicActivity extends PluginAppCompatActivity {

    private MatrixImageView matrixIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brivaro_look_pic);

        matrixIv = (MatrixImageView) findViewById(R.id.matrix_iv);

        String path = getIntent().getStringExtra("IMG");
        if(!TextUtils.isEmpty(path)){
            Glide.with(this).load(path).into(matrixIv);
        }
    }
}
