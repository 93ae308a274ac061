// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql;

/**
 * Stand-in for DBFlow (the ORM is not served): SQL name quoting.
 */
public class QueryBuilder {

    public static String quoteIfNeeded(String name) {
        if (name != null && !(name.startsWith("`") && name.endsWith("`"))) {
            return "`" + name.replace("`", "") + "`";
        }
        return name;
    }
}
