// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for DBFlow (the ORM is not served): which database definition holds each model class.
 */
public abstract class DatabaseHolder {

    final Map<Class<?>, DatabaseDefinition> databaseForTable = new LinkedHashMap<Class<?>, DatabaseDefinition>();

    public void putDatabaseForTable(Class<?> table, DatabaseDefinition databaseDefinition) {
        databaseForTable.put(table, databaseDefinition);
    }
}
