// Stand-in for DBFlow, the ORM, which is not served (see README.md, "Stand-ins").
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DBFlow (the ORM is not served): a query with its conditions, run on the table's
 * database with every value bound as a parameter.
 */
public class Where<T> {

    static final int SELECT = 0;
    static final int COUNT = 1;
    static final int UPDATE = 2;

    private final Class<T> table;
    private final int kind;
    final List<Operator<?>> assignments = new ArrayList<Operator<?>>();
    private final OperatorGroup conditions = OperatorGroup.clause();
    private int conditionCount;

    Where(Class<T> table, int kind) {
        this.table = table;
        this.kind = kind;
    }

    public Where<T> and(SQLOperator condition) {
        conditions.and(condition);
        conditionCount++;
        return this;
    }

    /**
     * Each value becomes a ? parameter and is added to args, unlike DBFlow, which writes values
     * escaped into the SQL text itself.
     */
    private String build(List<Object> args) {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        StringBuilder sql = new StringBuilder();
        if (kind == UPDATE) {
            sql.append("UPDATE ").append(adapter.getTableName()).append(" SET ");
            for (int i = 0; i < assignments.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                assignments.get(i).appendAssignment(sql, args);
            }
        } else {
            // Only SELECT *, SELECT COUNT(*) and UPDATE can be built, with no ordering, grouping
            // or limit as DBFlow's Where offers, apart from the LIMIT 1 that querySingle appends.
            sql.append(kind == COUNT ? "SELECT COUNT(*) FROM " : "SELECT * FROM ").append(adapter.getTableName());
        }
        if (conditionCount > 0) {
            sql.append(" WHERE ");
            conditions.appendConditionToQuery(sql, args);
        }
        return sql.toString();
    }

    private static String[] asStrings(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(args.get(i));
        }
        return strings;
    }

    public T querySingle() {
        ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
        List<Object> args = new ArrayList<Object>();
        String sql = build(args) + " LIMIT 1";
        FlowCursor cursor = adapter.getDatabase().rawQuery(sql, asStrings(args));
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            T model = adapter.newInstance();
            adapter.loadFromCursor(cursor, model);
            return model;
        } finally {
            cursor.close();
        }
    }

    public boolean hasData(DatabaseWrapper wrapper) {
        List<Object> args = new ArrayList<Object>();
        FlowCursor cursor = wrapper.rawQuery(build(args), asStrings(args));
        try {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public void execute() {
        List<Object> args = new ArrayList<Object>();
        String sql = build(args);
        FlowManager.getModelAdapter(table).getDatabase().execSQL(sql, args.toArray());
    }
}
