package com.valnoza.app;

import android.content.Context;
import android.content.Intent;

import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.qihoo360.replugin.loader.b.PluginLocalBroadcastManager;

import org.json.JSONObject;

/**
 * Holds the plug-in's SDK instance. Every SDK message is passed on to the host and the screens as
 * a local broadcast whose action is the message's method, with the JSON in the EXTRA_JSON extra.
 */
public class ICVSSUserModule {

    public static final String EXTRA_JSON = "json";
    public static final String ACTION_DISCONNECT = "disconnect";
    public static final String ACTION_PING_PONG = "pingpong";
    public static final String EXTRA_CODE = "code";

    private static ICVSSUserModule instance;

    private final Context context;

    /**
     * One listener serves every instance getIcvss hands out, so replies always reach the same
     * broadcasts.
     */
    private final ICVSSListener listener = new ICVSSListener() {
        @Override
        public void onDisconnect(int responseCode) {
            broadcast(new Intent(ACTION_DISCONNECT).putExtra(EXTRA_CODE, responseCode));
        }

        @Override
        public void onPingPong(int time) {
            // The ping time travels under the same EXTRA_CODE key as the disconnect code.
            broadcast(new Intent(ACTION_PING_PONG).putExtra(EXTRA_CODE, time));
        }

        @Override
        public void onMeaasgeResponse(JSONObject jsonObject) {
            // The method, such as "login" or "bdylist", becomes the action; receivers parse the
            // JSON text again.
            broadcast(new Intent(jsonObject.optString("method")).putExtra(EXTRA_JSON, jsonObject.toString()));
        }
    };

    private ICVSSUserModule(Context context) {
        this.context = context;
        // Field initialisers run first, so listener is set by now; the instance is not kept,
        // getIcvss asks the creator each time.
        getIcvss();
    }

    public static synchronized ICVSSUserModule getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an activity.
            instance = new ICVSSUserModule(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The SDK instance; after the SDK was closed, a fresh one.
     */
    public ICVSSUserInstance getIcvss() {
        return ICVSSInstanceCreator.createUserInstance(ICVSSRoleType.CLIENT, listener);
    }

    private void broadcast(Intent intent) {
        PluginLocalBroadcastManager.sendBroadcast(PluginLocalBroadcastManager.getInstance(context), intent);
    }
}
