// Stand-in for RePlugin, the host's plug-in library, which is not served (see README.md, "Stand-ins").
package com.qihoo360.replugin.loader.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for RePlugin's plug-in local broadcast manager (the host's plug-in library is not
 * served): an in-process registry of receivers; a sent intent reaches, on the main thread, each
 * receiver whose filter matches it.
 */
public class PluginLocalBroadcastManager {

    private static PluginLocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final List<IntentFilter> filters = new ArrayList<IntentFilter>();

    private PluginLocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized Object getInstance(Context context) {
        if (instance == null) {
            instance = new PluginLocalBroadcastManager(context == null ? null : context.getApplicationContext());
        }
        return instance;
    }

    public static void registerReceiver(Object manager, BroadcastReceiver receiver, IntentFilter filter) {
        PluginLocalBroadcastManager m = (PluginLocalBroadcastManager) manager;
        synchronized (m.receivers) {
            m.receivers.add(receiver);
            m.filters.add(filter);
        }
    }

    public static void unregisterReceiver(Object manager, BroadcastReceiver receiver) {
        PluginLocalBroadcastManager m = (PluginLocalBroadcastManager) manager;
        synchronized (m.receivers) {
            for (int i = m.receivers.size() - 1; i >= 0; i--) {
                if (m.receivers.get(i) == receiver) {
                    m.receivers.remove(i);
                    m.filters.remove(i);
                }
            }
        }
    }

    /**
     * Returns whether any receiver matched.
     */
    public static boolean sendBroadcast(Object manager, final Intent intent) {
        final PluginLocalBroadcastManager m = (PluginLocalBroadcastManager) manager;
        boolean matched = false;
        synchronized (m.receivers) {
            for (int i = 0; i < m.receivers.size(); i++) {
                if (m.filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(),
                        intent.getData(), intent.getCategories(), "local") < 0) {
                    continue;
                }
                matched = true;
                final BroadcastReceiver receiver = m.receivers.get(i);
                m.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onReceive(m.context, intent);
                    }
                });
            }
        }
        return matched;
    }
}
