package com.valnoza.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Environment;

import com.valnoza.app.activity.BrivaroLookPicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        System.out.println("EXT " + Environment.getExternalStorageDirectory());
        BrivaroLookPicActivity a = Robolectric.buildActivity(BrivaroLookPicActivity.class, new Intent().putExtra("IMG", "/nonexistent.jpg")).setup().get();
        assertNotNull(a.findViewById(R.id.matrix_iv));
        assertNotNull(ICVSSUserModule.getInstance(null).getIcvss());
    }
}
