// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql.language;

/**
 * Stand-in for DBFlow (the ORM is not served): UPDATE table SET column=value.
 */
public class Update<T> {

    private final Where<T> query;

    Update(Class<T> table) {
        query = new Where<T>(table, Where.UPDATE);
    }

    public From<T> set(Operator<?>... assignments) {
        for (Operator<?> assignment : assignments) {
            query.assignments.add(assignment);
        }
        return new From<T>(query);
    }
}
