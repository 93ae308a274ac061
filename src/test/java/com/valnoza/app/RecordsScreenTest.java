/*
 * Tests of BrivaroAlarmInfoActivity, which receives a JSON list of alarms or doorbell visits in
 * the ALARMS or RINGS extra. Each list is first fetched from the shared test server through the
 * signed-in SDK, with an Inbox waiting for the broadcast reply. The tests then wait for each
 * entry's picture to be downloaded and stored in PicTable. They check the list rows, the picture
 * opened on click, the read flag, and that a second screen stores nothing twice.
 */
package com.valnoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.valnoza.app.TestHost.Inbox;
import com.valnoza.app.activity.BrivaroAlarmInfoActivity;
import com.valnoza.app.activity.BrivaroLookPicActivity;
import com.valnoza.app.data.PicTable;
import com.valnoza.app.data.PicTableModule;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The records screen, fed the device's alarms or visits as the host passes them. */
@RunWith(RobolectricTestRunner.class)
public class RecordsScreenTest {

    /**
     * Asks device 2001 for up to 10 entries over the whole time range. It returns the array found
     * under the method's own name in the reply, for example almlist for alarms.
     */
    private static JSONArray fetch(String method) throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith();
        Inbox inbox = new Inbox(method);
        if (method.equals("almlist")) {
            sdk.brivaroGetAlarmMessageList("2001", 0, Long.MAX_VALUE, 10);
        } else {
            sdk.brivaroGetRingRecordList("2001", 0, Long.MAX_VALUE, 10);
        }
        return inbox.await(method).optJSONArray(method);
    }

    /** rows of PicTable, and those with a downloaded picture */
    private static int stored(String condition) {
        // The condition is pasted into the SQL text, so callers pass only fixed expressions;
        // passing "1" counts every row.
        FlowCursor cursor = FlowManager.getDatabaseForTable(PicTable.class).getWritableDatabase()
                .rawQuery("SELECT COUNT(*) FROM PicTable WHERE " + condition, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void showsAlarmsWithTheirDownloadedPictures() throws Exception {
        JSONArray alarms = fetch("almlist");
        Intent intent = new Intent().putExtra("ALARMS", alarms.toString());
        BrivaroAlarmInfoActivity activity = Robolectric.buildActivity(BrivaroAlarmInfoActivity.class, intent).setup().get();
        assertEquals("报警消息", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // The first entry's time serves as its picDate key in PicTable.
        long newest = alarms.getJSONObject(0).getLong("time");
        // Waits until the row exists and its file is non-empty, since the download and the
        // database write finish after setup returns.
        TestHost.idleUntil(() -> {
            PicTable row = PicTableModule.getSinglePic(newest);
            return row != null && row.localPath != null && new File(row.localPath).length() > 0;
        });
        PicTable row = PicTableModule.getSinglePic(newest);
        assertEquals(Integer.valueOf(1), row.isRead);
        assertEquals("p-a3", row.pvid);
        assertEquals("f-a3", row.fid);
        assertTrue(row.localPath.endsWith("/" + newest + ".jpg"));

        ListView list = activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        TextView time = first.findViewById(R.id.time_tv);
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(new Date(newest)), time.getText().toString());
        ImageView shown = first.findViewById(R.id.alarm_imv);
        // The row came from getView without a layout pass, so the image view is sized by hand
        // before waiting for its picture.
        shown.layout(0, 0, 96, 72);
        TestHost.idleUntil(() -> shown.getDrawable() != null);

        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrivaroLookPicActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(row.localPath, opened.getStringExtra("IMG"));
        // Opening the picture changes the stored isRead from 1 to 0.
        assertEquals(Integer.valueOf(0), PicTableModule.getSinglePic(newest).isRead);

        // entries already stored are not downloaded or stored again
        Robolectric.buildActivity(BrivaroAlarmInfoActivity.class, intent).setup();
        // Three entries went in and there are still three rows, so the second screen found them
        // all present and added none.
        assertEquals(3, stored("1"));

        // a row reused for an entry with no stored picture shows none
        FlowManager.getDatabaseForTable(PicTable.class).getWritableDatabase().execSQL(
                "DELETE FROM PicTable WHERE picDate = ?", new Object[] {alarms.getJSONObject(1).getLong("time")});
        // With the second entry's row deleted, binding that entry into the reused first row must
        // clear the picture left over from entry 0.
        assertSame(first, list.getAdapter().getView(1, first, list));
        assertNull(shown.getDrawable());
    }

    @Test
    public void showsVisits() throws Exception {
        JSONArray rings = fetch("ringlist");
        BrivaroAlarmInfoActivity activity = Robolectric.buildActivity(BrivaroAlarmInfoActivity.class,
                new Intent().putExtra("RINGS", rings.toString())).setup().get();
        assertEquals("访客记录", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Both visit entries must end with a stored local path before the rows are read.
        TestHost.idleUntil(() -> stored("localPath IS NOT NULL") == 2);
        ListView list = activity.findViewById(R.id.list);
        assertEquals("有访客按门铃", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.context_tv)).getText().toString());
    }
}
