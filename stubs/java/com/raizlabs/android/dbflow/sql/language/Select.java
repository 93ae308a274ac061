// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql.language;

/**
 * Stand-in for DBFlow (the ORM is not served): SELECT * or SELECT COUNT(*).
 */
public class Select {

    private final boolean count;

    Select(boolean count) {
        this.count = count;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<T>(new Where<T>(table, count ? Where.COUNT : Where.SELECT));
    }
}
