/*
 * Tests of the DBFlow-backed picture table. Rows are saved, then looked up through PicTableModule
 * by device id and picture date, and updated both through a query and by saving again. A version-2
 * database file is also written directly with SQLite, then opened through the app to check that
 * its row survives and that the added fid and pvid columns can be written.
 */
package com.valnoza.app;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.valnoza.app.data.PicTable;
import com.valnoza.app.data.PicTableModule;
import com.valnoza.app.data.PicTable_Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The picture database. */
@RunWith(RobolectricTestRunner.class)
public class PicDatabaseTest {

    /**
     * Builds an unsaved row marked read whose fid comes from the date, so picture("2002", 2000,
     * ...) gets fid "f2000", which the lookup below checks.
     */
    private static PicTable picture(String bid, long date, String path) {
        PicTable pic = new PicTable();
        pic.bid = bid;
        pic.picDate = date;
        pic.localPath = path;
        pic.isRead = 1;
        pic.fid = "f" + date;
        return pic;
    }

    @Test
    public void savesQueriesAndUpdates() {
        PicTable first = picture("2001", 1000, "/a/1000.jpg");
        assertTrue(first.save());
        assertTrue(first.id > 0);
        assertTrue(picture("2002", 2000, "/a/2000.jpg").save());

        assertTrue(PicTableModule.isHasBidAndDate("2001", 1000));
        // The lookup needs both values to match: device 2002 exists only with date 2000, so the
        // pair (2002, 1000) is absent.
        assertFalse(PicTableModule.isHasBidAndDate("2002", 1000));
        assertEquals("f2000", PicTableModule.getSinglePic(2000).fid);
        assertNull(PicTableModule.getSinglePic(3000));

        SQLite.update(PicTable.class).set(PicTable_Table.isRead.eq(0))
                .where(PicTable_Table.localPath.eq("/a/1000.jpg")).execute();
        assertEquals(Integer.valueOf(0), PicTableModule.getSinglePic(1000).isRead);
        assertEquals(Integer.valueOf(1), PicTableModule.getSinglePic(2000).isRead);

        // saving a stored row updates it
        first.name = "porch";
        assertTrue(first.save());
        assertEquals("porch", PicTableModule.getSinglePic(1000).name);
    }

    @Test
    public void upgradingFromVersionTwoAddsFidAndPvid() {
        // The table is written without fid and pvid and marked version 2, so reading and saving
        // through PicTableModule below depends on the upgrade adding those columns. The old row
        // keeps its bid and gets a null fid.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("BrivaroDatabase.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `PicTable`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `bid` TEXT,"
                + " `picUrl` TEXT, `localPath` TEXT, `isRead` INTEGER, `picDate` INTEGER)");
        old.execSQL("INSERT INTO `PicTable`(`bid`, `picDate`, `isRead`) VALUES ('2001', 500, 1)");
        old.setVersion(2);
        old.close();

        PicTable kept = PicTableModule.getSinglePic(500);
        assertEquals("2001", kept.bid);
        assertNull(kept.fid);
        PicTable added = picture("2001", 600, "/a/600.jpg");
        added.pvid = "p600";
        assertTrue(added.save());
        assertEquals("p600", PicTableModule.getSinglePic(600).pvid);
    }
}
