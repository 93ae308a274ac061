package com.valnoza.app;

import android.app.Application;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * The plug-in's start: opens the picture database and creates the SDK instance.
 */
public class ValnozaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Database setup comes before the SDK instance is created.
        FlowManager.init(this);
        ICVSSUserModule.getInstance(this);
    }
}
