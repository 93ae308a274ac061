// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql;

/**
 * Stand-in for DBFlow (the ORM is not served): SQLite column types.
 */
public enum SQLiteType {
    INTEGER, REAL, TEXT, BLOB
}
