/*
 * Tests of BrivaroSettingActivity and its wheel picker. With device 2002 signed in and listed, the
 * PIR switch, the ringtone wheel and reboot are driven through their dialogs. Each is checked by
 * the label shown and the broadcast reply awaited in an Inbox. For the first two, the value the
 * test server stored for the device is checked too. Other tests cover a screen opened without a
 * uid, how RoolView picks the centred row while dragged, and an empty choice dialog on confirm.
 */
package com.valnoza.app;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valnoza.app.TestHost.Inbox;
import com.valnoza.app.activity.BrivaroSettingActivity;
import com.valnoza.app.views.RollChooseDialogView;
import com.valnoza.app.views.wheelV.RoolView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import stubserver.StubServer;

/** The settings screen and its wheel dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final StubServer server;

    public SettingsScreenTest() throws Exception {
        server = TestHost.server();
    }

    /**
     * Down, move and up share one timestamp and x, so only the vertical distance matters. Dragging
     * upward brings later items into the centre.
     */
    private static void drag(RoolView wheel, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, toY, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    /** the height of one row of the wheel, which is twice its text size */
    private static float row(RoolView wheel) {
        return wheel.getMeasuredHeight() / 5f;
    }

    @Test
    public void setsPirAndRingtoneAndReboots() throws Exception {
        TestHost.signedInWith("2002");
        Inbox inbox = new Inbox("alarm_enable_result", "set_doorbell_ring_result", "restart_device_result");
        BrivaroSettingActivity activity = Robolectric.buildActivity(BrivaroSettingActivity.class,
                new Intent().putExtra("uid", "2002")).setup().get();

        activity.findViewById(R.id.body_move_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("开启", ((TextView) activity.findViewById(R.id.start_tv)).getText().toString());
        inbox.await("alarm_enable_result");
        assertEquals(1, server.deviceSettings("2002").getIntValue("alarm_enable"));

        activity.findViewById(R.id.door_bell_layout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        RoolView wheel = dialog.findViewById(R.id.time_loop);
        // Measuring with unspecified specs gives the wheel its own height, which row() needs to
        // size the drag.
        wheel.measure(0, 0);
        // Dragging up two rows must select index 2, which the server then stores as doorbell_ring.
        drag(wheel, 300, 300 - 2 * row(wheel));
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("铃声三", ((TextView) activity.findViewById(R.id.bell_tv)).getText().toString());
        inbox.await("set_doorbell_ring_result");
        assertEquals(2, server.deviceSettings("2002").getIntValue("doorbell_ring"));

        activity.findViewById(R.id.reboot_btn).performClick();
        inbox.await("restart_device_result");
    }

    @Test
    public void noUidFinishesTheScreen() {
        assertTrue(Robolectric.buildActivity(BrivaroSettingActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theWheelSelectsTheRowInTheCentre() {
        RoolView wheel = new RoolView(RuntimeEnvironment.getApplication(), null);
        wheel.setItems(Arrays.asList("a", "b", "c"));
        wheel.measure(0, 0);
        float row = row(wheel);
        wheel.setInitPosition(1);
        assertEquals(1, wheel.getSelectedItem());
        // 0.6 of a row is more than half, so the wheel settles on the next row, index 2, instead
        // of returning to 1.
        drag(wheel, 300, 300 - 0.6f * row);
        assertEquals(2, wheel.getSelectedItem());
        drag(wheel, 300, 300 - 3 * row);
        assertEquals("the wheel stops at its end", 2, wheel.getSelectedItem());
        // Nine rows down goes past the first item and stops at index 0.
        drag(wheel, 300, 300 + 9 * row);
        assertEquals(0, wheel.getSelectedItem());
    }

    @Test
    public void aDialogWithNoItemsBindsNothing() {
        BrivaroSettingActivity activity = Robolectric.buildActivity(BrivaroSettingActivity.class,
                new Intent().putExtra("uid", "2002")).setup().get();
        RollChooseDialogView dialog = new RollChooseDialogView(activity, Collections.emptyList(), 0);
        dialog.show();
        dialog.findViewById(R.id.confirm).performClick();
        // With an empty list, confirm binds nothing, so the dialog stays shown.
        assertTrue(dialog.isShowing());
    }
}
