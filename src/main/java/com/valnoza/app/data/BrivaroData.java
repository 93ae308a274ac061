/*
 * Declares the BrivaroDatabase SQLite database at schema version 3, which PicTable's table
 * annotation attaches to through DBFlow.
 */
package com.valnoza.app.data;

import com.raizlabs.android.dbflow.annotation.Database;

@Database(name = BrivaroData.NAME, version = BrivaroData.VERSION)
public class BrivaroData {

    public static final String NAME = "BrivaroDatabase";
    public static final int VERSION = 3;
}
