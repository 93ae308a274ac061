// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.structure.database;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Stand-in for DBFlow (the ORM is not served): a cursor whose getters give a default for a
 * missing or NULL column.
 */
public class FlowCursor extends CursorWrapper {

    public FlowCursor(Cursor cursor) {
        super(cursor);
    }

    private boolean isMissing(int index) {
        return index == -1 || isNull(index);
    }

    public long getLongOrDefault(String column) {
        int index = getColumnIndex(column);
        return isMissing(index) ? 0 : getLong(index);
    }

    public String getStringOrDefault(String column) {
        int index = getColumnIndex(column);
        return isMissing(index) ? null : getString(index);
    }

    public Integer getIntOrDefault(String column, Integer defValue) {
        int index = getColumnIndex(column);
        return isMissing(index) ? defValue : Integer.valueOf(getInt(index));
    }
}
