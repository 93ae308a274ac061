/*
 * Drives the client SDK end to end under Robolectric: signs in, lists devices, fetches alarm and
 * ring records, then opens the call, record, gallery, picture and settings screens with their
 * extras and prints what each one shows. SDK replies arrive as local broadcasts, and their JSON
 * extra is parsed into the shared messages list. reply() waits for the first message with a given
 * method and removes it from that list. Steps depend on each other: the first device listed
 * supplies the uid that every later request and screen uses, and the capture count is read before
 * the capture button is pressed. The SDK is closed last.
 */
package com.valnoza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.qihoo360.replugin.loader.b.PluginLocalBroadcastManager;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.R;
import com.valnoza.app.VideoCallActivity;
import com.valnoza.app.activity.BrivaroAlarmInfoActivity;
import com.valnoza.app.activity.BrivaroCaptureActivity;
import com.valnoza.app.activity.BrivaroLookPicActivity;
import com.valnoza.app.activity.BrivaroSettingActivity;
import com.valnoza.app.data.PicTableModule;
import com.valnoza.app.utils.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The RePlugin host's part, with Robolectric as Android: signs in through the plug-in's SDK, fetches
 * what the screens need, starts each screen with its extras, and prints what happens. Run it against
 * the server stand-in, whose host:port the example.server setting gives (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Replies parsed from broadcasts, in arrival order; the receiver appends to it and reply()
     * takes entries out.
     */
    private final List<JSONObject> messages = new ArrayList<>();

    /**
     * Loops until the condition holds. Each round advances the paused main looper by 20 ms of
     * simulated time, so posted work and broadcasts run, then sleeps 20 ms of real time so other
     * threads can progress. The 15000 ms deadline uses the wall clock because the looper's clock
     * is simulated.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("gave up waiting for " + what);
            }
            // Runs every main-looper task that falls due within the next 20 ms of Robolectric's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // An interrupt ends the wait as an IllegalStateException.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Returns the first queued message whose "method" field equals the argument and removes it, so
     * a second call for the same method waits for a fresh reply. The one-element array lets the
     * lambda pass the match back out. The loop returns straight after the remove, so the iteration
     * never continues over the changed list.
     */
    private JSONObject reply(String method) {
        JSONObject[] found = new JSONObject[1];
        waitFor(method, () -> {
            for (JSONObject m : messages) {
                if (method.equals(m.optString("method"))) {
                    found[0] = m;
                    messages.remove(m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("example.server", "127.0.0.1:8443");
        IntentFilter filter = new IntentFilter();
        // Only these actions reach messages. A reply() for any other method would wait until the
        // 15-second limit and then throw.
        for (String action : new String[]{"login", "bdylist", "almlist", "ringlist", "deviceinfo_result"}) {
            filter.addAction(action);
        }
        // The receiver is registered before the first SDK call, so no reply can arrive before it
        // is listening.
        PluginLocalBroadcastManager.registerReceiver(PluginLocalBroadcastManager.getInstance(app), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Each broadcast carries its reply as a JSON string under
                    // ICVSSUserModule.EXTRA_JSON. If the extra can't be parsed, onReceive throws.
                    messages.add(new JSONObject(intent.getStringExtra(ICVSSUserModule.EXTRA_JSON)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }, filter);

        // the SDK instance that the plug-in's Application created
        ICVSSUserInstance sdk = ICVSSUserModule.getInstance(null).getIcvss();
        sdk.brivaroLogin(app, server, "demo@valnoza.test", "demo-app-key");
        // Prints the "code" field of the login reply; optInt gives 0 when the field is missing.
        System.out.println("sign-in at " + server + ": code " + reply("login").optInt("code"));

        sdk.brivaroGetDeviceList();
        JSONArray devices = reply("bdylist").getJSONArray("bdylist");
        System.out.println("devices: " + devices);
        // The first device's "bid" becomes the uid for everything that follows. An empty list
        // throws at getJSONObject(0).
        String uid = devices.getJSONObject(0).getString("bid");
        // Waits until the SDK returns a buddy for that uid, not just until the list reply has
        // arrived.
        waitFor("device " + uid + " online", () -> sdk.getBuddyByUid(uid) != null);

        // Each query covers the span from time 0 to now and asks for at most 10 records.
        sdk.brivaroGetAlarmMessageList(uid, 0, System.currentTimeMillis(), 10);
        JSONArray alarms = reply("almlist").getJSONArray("almlist");
        sdk.brivaroGetRingRecordList(uid, 0, System.currentTimeMillis(), 10);
        JSONArray rings = reply("ringlist").getJSONArray("ringlist");
        System.out.println(uid + ": " + alarms.length() + " alarms, " + rings.length() + " visits");

        // the call screen; a window system would create its surface
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class,
                new Intent().putExtra("uid", uid).putExtra("callHasVideo", true)).setup().get();
        SurfaceView surface = call.findViewById(R.id.surface_view);
        // Robolectric has no window system, so each callback registered on the fake holder gets
        // surfaceCreated by hand. Otherwise the screen's surface callbacks would never fire.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The call counts as playing once dialog_layout becomes GONE.
        waitFor("the call to play", () -> call.findViewById(R.id.dialog_layout).getVisibility() == View.GONE);
        System.out.println("call to " + uid + ": playing");
        File camera = new File(FileUtil.getCamPath());
        // The file count is taken before the click, so any increase marks the new capture. list()
        // returns null if the directory is missing, and the read then throws.
        int captured = camera.list().length;
        call.findViewById(R.id.btn_capture).performClick();
        waitFor("the capture", () -> camera.list().length > captured);
        call.findViewById(R.id.btn_hangupCall).performClick();
        // Prints whether hanging up has finished the activity.
        System.out.println("captured, hung up: " + call.isFinishing());

        // One activity shows both lists. The extra's name picks which one, and its value is the
        // records as a JSON string.
        for (String extra : new String[]{"ALARMS", "RINGS"}) {
            JSONArray records = extra.equals("ALARMS") ? alarms : rings;
            Activity screen = Robolectric.buildActivity(BrivaroAlarmInfoActivity.class,
                    new Intent().putExtra(extra, records.toString())).setup().get();
            // The timestamp field that keys each record's picture: "time" for alarms and
            // "ringtime" for rings.
            String key = extra.equals("ALARMS") ? "time" : "ringtime";
            // Waits until every record has a localPath in PicTableModule. An empty record array
            // passes at once.
            waitFor("the pictures", () -> {
                for (int i = 0; i < records.length(); i++) {
                    if (PicTableModule.getSinglePic(records.optJSONObject(i).optLong(key)).localPath == null) {
                        return false;
                    }
                }
                return true;
            });
            ListView list = screen.findViewById(R.id.list);
            System.out.println(((TextView) screen.findViewById(R.id.title)).getText());
            // Row views are built through the adapter without being attached, so their texts can
            // be read directly.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.time_tv)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.context_tv)).getText() + "  "
                        + PicTableModule.getSinglePic(records.getJSONObject(i).getLong(key)).localPath);
            }
        }

        Activity gallery = Robolectric.buildActivity(BrivaroCaptureActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.asset_grid);
        waitFor("the gallery", () -> grid.getAdapter().getCount() > 0);
        System.out.println("gallery: " + grid.getAdapter().getCount() + " captured pictures");
        // Whichever file listFiles() returns first; the order of that array is not specified.
        File picture = camera.listFiles()[0];
        Robolectric.buildActivity(BrivaroLookPicActivity.class, new Intent().putExtra("IMG", picture.getPath())).setup();
        System.out.println("picture screen: " + picture);

        Activity settings = Robolectric.buildActivity(BrivaroSettingActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        settings.findViewById(R.id.door_bell_layout).performClick();
        // The dialog that the door bell row's click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // a finger turns the wheel up by two rows, to the third ringtone
        View wheel = dialog.findViewById(R.id.time_loop);
        // Measuring with 0, 0 (UNSPECIFIED in both directions) gives the wheel its natural height,
        // and a fifth of it counts as one row. For a height of 250 px, row is 50.
        wheel.measure(0, 0);
        float row = wheel.getMeasuredHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // All three events share the time t. The finger goes down at 3*row and lifts at row, a
        // drag of two rows upward. With row 50 that is from y=150 to y=50.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, row, 0));
        dialog.findViewById(R.id.confirm).performClick();
        System.out.println("ringtone chosen: " + ((TextView) settings.findViewById(R.id.bell_tv)).getText());
        // Pauses 500 ms of real time before asking the device for its info.
        Thread.sleep(500);
        sdk.brivaroGetDeviceInfo(uid);
        System.out.println("device reports ringtone " + reply("deviceinfo_result").optInt("doorbell_ring"));

        // Closes the SDK that every step above used.
        ICVSSInstanceCreator.close();
        System.out.println("SDK closed");
    }
}
