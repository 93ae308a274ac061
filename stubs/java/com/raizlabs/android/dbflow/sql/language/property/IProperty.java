// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql.language.property;

/**
 * Stand-in for DBFlow (the ORM is not served): a column of a table.
 */
public interface IProperty {
    String getName();
}
