// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql.language;

/**
 * Stand-in for DBFlow (the ORM is not served): the table of a query, before its conditions.
 */
public class From<T> {

    private final Where<T> query;

    From(Where<T> query) {
        this.query = query;
    }

    public Where<T> where(SQLOperator... conditions) {
        for (SQLOperator condition : conditions) {
            query.and(condition);
        }
        return query;
    }
}
