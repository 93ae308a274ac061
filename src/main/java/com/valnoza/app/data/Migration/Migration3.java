/*
 * Adds the TEXT columns fid and pvid to PicTable's table through DBFlow's alter-table migration,
 * queuing them in onPreMigrate, which the library runs before executing the migration.
 */
package com.valnoza.app.data.Migration;

import com.valnoza.app.data.PicTable;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class Migration3 extends AlterTableMigration<PicTable> {

    public Migration3(Class<PicTable> table) {
        super(table);
    }

    /**
     * 增加字段
     */
    @Override
    public void onPreMigrate() {
        addColumn(SQLiteType.TEXT, "fid");// 家庭Id
        addColumn(SQLiteType.TEXT, "pvid"); // 推送照片id
    }
}
