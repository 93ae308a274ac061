// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql;

/**
 * Stand-in for DBFlow (the ORM is not served): the SQLite column type that the migrations add.
 */
public enum SQLiteType {
    /**
     * Only TEXT here; DBFlow's SQLiteType also has INTEGER, REAL and BLOB.
     */
    TEXT
}
