/*
 * Base activity for these screens. When the device is judged to have an on-screen navigation bar,
 * it dims the bar at creation and re-applies hiding flags whenever the system UI visibility
 * changes. The judgement starts from the framework's config_showNavigationBar resource, which the
 * qemu.hw.mainkeys system property, read by reflection, can override.
 */
package com.valnoza.app.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.valnoza.app.utils.DebugUtil;
import com.qihoo360.replugin.loader.a.PluginAppCompatActivity;

import java.lang.reflect.Method;

/**
 * @功能 BaseActivity,主要用于控制虚拟键
 */
public class BrivaroBaseActivity extends PluginAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 是否有虚拟键
        DebugUtil.log("是否有虚拟键：" + (checkDeviceHasNavigationBar(this) ? "是" : "否"));
        if (checkDeviceHasNavigationBar(this)) {
            // 虚拟键进入低调模式
            final Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Low profile only dims the bar; the listener below switches to hiding it after the
            // first visibility change.
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            window.setAttributes(params);
            // 虚拟键显示状态变化时重新隐藏
            window.getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            setHideVirtualKey(window);
                        }
                    });
        }
    }

    public boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        // The system's own setting, in the "android" package; the property check below can
        // override it.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        // A resource id of 0 means the lookup found nothing, so the default false stays.
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" forces no bar and "0" forces one; any other value, or a reflection failure,
            // keeps the resource result.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {
        }
        return hasNavigationBar;
    }

    public void setHideVirtualKey(Window window) {
        int uiOptions;
        // On KITKAT and later the sticky immersive flag lets a swipe show the bars only briefly.
        // Older versions get low profile instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(uiOptions);
    }
}
