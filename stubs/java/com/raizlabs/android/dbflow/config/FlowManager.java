// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * Stand-in for DBFlow (the ORM is not served): loads the generated database holder and finds the
 * database and adapter of each model class.
 */
public class FlowManager {

    private static Context context;
    private static DatabaseHolder holder;

    public static synchronized void init(Context appContext) {
        context = appContext.getApplicationContext();
        try {
            holder = (DatabaseHolder) Class.forName("com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no GeneratedDatabaseHolder", e);
        }
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("FlowManager.init was not called");
        }
        return context;
    }

    public static DatabaseDefinition getDatabaseForTable(Class<?> table) {
        DatabaseDefinition definition = holder == null ? null : holder.databaseForTable.get(table);
        if (definition == null) {
            throw new IllegalArgumentException("no database holds " + table);
        }
        return definition;
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return getDatabaseForTable(table).getModelAdapterForTable(table);
    }
}
