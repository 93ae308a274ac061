/*
 * Describes one DBFlow database to the framework: it registers the PicTable model adapter and a
 * migration, and reports a fixed name, schema version 3, and disabled foreign keys, consistency
 * checks and backups.
 */
package com.raizlabs.android.dbflow.config;

import com.valnoza.app.data.BrivaroData;
import com.valnoza.app.data.Migration.Migration3;
import com.valnoza.app.data.PicTable;
import com.valnoza.app.data.PicTable_Table;

public final class BrivaroDataBrivaroData_Database extends DatabaseDefinition {

  public BrivaroDataBrivaroData_Database(DatabaseHolder holder) {
     addModelAdapter(new PicTable_Table(this), holder);
     // Keyed to version 3, which equals getDatabaseVersion, so this migration applies when an
     // older database is upgraded to the current schema.
     addMigration(3, new Migration3(PicTable.class));
  }

  @Override
  public final Class<?> getAssociatedDatabaseClassFile(){
    return BrivaroData.class;
  }

  @Override
  public final boolean isForeignKeysSupported(){
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled(){
    return false;
  }

  @Override
  public final boolean backupEnabled(){
    return false;
  }

  @Override
  public final int getDatabaseVersion() {
    // Keep in step with the migration versions registered in the constructor.
    return 3;
  }

  @Override
  public final String getDatabaseName() {
    return "BrivaroDatabase";
  }
}
