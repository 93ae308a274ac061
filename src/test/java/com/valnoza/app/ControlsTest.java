/*
 * Tests of the app's shared widgets, each hosted in a fresh bare Activity. The back view and the
 * load dialog are clicked, and the test checks whether the activity is finishing. The custom grid
 * is measured against a plain GridView under the same height limit. The capture adapter's row
 * inflation and view reuse are also checked.
 */
package com.valnoza.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.valnoza.app.adapter.BrivaroCaptureAdapter;
import com.valnoza.app.views.MyGridView;
import com.valnoza.app.views.VideoLoadDialogView;
import com.valnoza.app.views.WhiteBackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The shared controls. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * setup() creates, starts and resumes the activity, so views built on it have a live context
     * and isFinishing() starts out false.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void backViewFinishesOrRunsItsAction() {
        Activity activity = activity();
        WhiteBackView back = new WhiteBackView(activity);
        // A one-element array lets the lambda record that it ran, because a captured local must be
        // effectively final.
        boolean[] ran = new boolean[1];
        back.setClickRun(() -> ran[0] = true);
        back.findViewById(R.id.back_white_layout).performClick();
        assertTrue(ran[0]);
        assertFalse(activity.isFinishing());
        // With the action cleared, the same click instead finishes the hosting activity. This
        // check must come second, because after finishing, the earlier assertFalse could no longer
        // pass.
        back.setClickRun(null);
        back.findViewById(R.id.back_white_layout).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadDialogHangUpFinishesItsActivity() {
        Activity activity = activity();
        VideoLoadDialogView dialog = new VideoLoadDialogView(activity);
        dialog.show();
        dialog.findViewById(R.id.btn_hangUpInComingCall).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gridTakesItsFullHeight() {
        Activity activity = activity();
        MyGridView grid = new MyGridView(activity, null);
        grid.setNumColumns(1);
        grid.setAdapter(new BrivaroCaptureAdapter(activity, Arrays.asList(1, 2, 3, 4), 0));
        // Both grids get the same 300-pixel exact width and 100-pixel exact height. The plain
        // GridView keeps 100, while MyGridView's height comes out above 100, so it is not held to
        // the exact limit.
        int exactly100 = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), exactly100);
        int rows = grid.getMeasuredHeight();

        GridView plain = new GridView(activity);
        plain.setNumColumns(1);
        plain.setAdapter(new BrivaroCaptureAdapter(activity, Arrays.asList(1, 2, 3, 4), 0));
        plain.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), exactly100);
        assertEquals(100, plain.getMeasuredHeight());
        assertTrue(rows > 100);
    }

    @Test
    public void captureAdapterInflatesItsRows() {
        Activity activity = activity();
        BrivaroCaptureAdapter adapter = new BrivaroCaptureAdapter(activity, Arrays.asList("a", "b"), 0);
        LinearLayout parent = new LinearLayout(activity);
        View row = adapter.getView(0, null, parent);
        assertTrue(row.findViewById(R.id.image_grid) instanceof MyGridView);
        // Passing the previous row back as convertView returns that same view, so the adapter
        // reuses recycled rows rather than inflating new ones.
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals(2, adapter.getCount());
    }
}
