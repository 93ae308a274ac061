/*
 * Maps PicTable objects to and from rows of the PicTable table: Property constants feed query
 * builders such as PicTableModule's, bind methods fill placeholders or ContentValues from a model,
 * and loadFromCursor copies a row back. Each bind method's index order must match its paired SQL
 * string, so a new column means editing the properties, every bind method, loadFromCursor and all
 * the SQL strings together.
 */
package com.valnoza.app.data;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class PicTable_Table extends ModelAdapter<PicTable> {
  /**
   * Primary Key
   */
  public static final Property<Long> id = new Property<Long>(PicTable.class, "id");

  public static final Property<String> name = new Property<String>(PicTable.class, "name");

  public static final Property<String> bid = new Property<String>(PicTable.class, "bid");

  public static final Property<String> fid = new Property<String>(PicTable.class, "fid");

  public static final Property<String> pvid = new Property<String>(PicTable.class, "pvid");

  public static final Property<String> picUrl = new Property<String>(PicTable.class, "picUrl");

  public static final Property<String> localPath = new Property<String>(PicTable.class, "localPath");

  public static final Property<Integer> isRead = new Property<Integer>(PicTable.class, "isRead");

  public static final Property<Long> picDate = new Property<Long>(PicTable.class, "picDate");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,name,bid,fid,pvid,picUrl,localPath,isRead,picDate};

  public PicTable_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<PicTable> getModelClass() {
    return PicTable.class;
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded wraps a bare name in backticks, so both "bid" and "`bid`" reach the same case
    // below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }
      case "`name`": {
        return name;
      }
      case "`bid`": {
        return bid;
      }
      case "`fid`": {
        return fid;
      }
      case "`pvid`": {
        return pvid;
      }
      case "`picUrl`": {
        return picUrl;
      }
      case "`localPath`": {
        return localPath;
      }
      case "`isRead`": {
        return isRead;
      }
      case "`picDate`": {
        return picDate;
      }
      default: {
        // Any name outside the nine columns fails here, including a different letter case such as
        // "BID", because the switch compares strings exactly.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(PicTable model, Number id) {
    // Called after an insert with the row id SQLite generated, so the caller's object then carries
    // the key that update, delete and exists rely on.
    model.id = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(PicTable model) {
    return model.id;
  }

  @Override
  public final ModelSaver<PicTable> createSingleModelSaver() {
    // The auto-increment saver lets SQLite choose the id on insert and hands it back through
    // updateAutoIncrement.
    return new AutoIncrementModelSaver<PicTable>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, PicTable model) {
    // id is left out so that an insert built from these values lets SQLite assign the key.
    values.put("`name`", model.name);
    values.put("`bid`", model.bid);
    values.put("`fid`", model.fid);
    values.put("`pvid`", model.pvid);
    values.put("`picUrl`", model.picUrl);
    values.put("`localPath`", model.localPath);
    values.put("`isRead`", model.isRead);
    values.put("`picDate`", model.picDate);
  }

  @Override
  public final void bindToContentValues(ContentValues values, PicTable model) {
    values.put("`id`", model.id);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, PicTable model, int start) {
    // Indexes are offset by start. With start 0 they fill the eight placeholders of
    // getInsertStatementQuery, and with start 1, as bindToStatement passes, picDate lands on index
    // 9 after the id at index 1.
    statement.bindStringOrNull(1 + start, model.name);
    statement.bindStringOrNull(2 + start, model.bid);
    statement.bindStringOrNull(3 + start, model.fid);
    statement.bindStringOrNull(4 + start, model.pvid);
    statement.bindStringOrNull(5 + start, model.picUrl);
    statement.bindStringOrNull(6 + start, model.localPath);
    // isRead is an Integer, so a null binds as SQL NULL, while picDate is a primitive long and
    // always binds a number, 0 when never set.
    statement.bindNumberOrNull(7 + start, model.isRead);
    statement.bindLong(8 + start, model.picDate);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, PicTable model) {
    statement.bindLong(1, model.id);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, PicTable model) {
    // Ten placeholders: index 1 rewrites id in the SET list and index 10 fills the WHERE, and both
    // take the model's current id, so the row keeps its key.
    statement.bindLong(1, model.id);
    statement.bindStringOrNull(2, model.name);
    statement.bindStringOrNull(3, model.bid);
    statement.bindStringOrNull(4, model.fid);
    statement.bindStringOrNull(5, model.pvid);
    statement.bindStringOrNull(6, model.picUrl);
    statement.bindStringOrNull(7, model.localPath);
    statement.bindNumberOrNull(8, model.isRead);
    statement.bindLong(9, model.picDate);
    statement.bindLong(10, model.id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, PicTable model) {
    statement.bindLong(1, model.id);
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, PicTable model) {
    model.id = cursor.getLongOrDefault("id");
    model.name = cursor.getStringOrDefault("name");
    model.bid = cursor.getStringOrDefault("bid");
    model.fid = cursor.getStringOrDefault("fid");
    model.pvid = cursor.getStringOrDefault("pvid");
    model.picUrl = cursor.getStringOrDefault("picUrl");
    model.localPath = cursor.getStringOrDefault("localPath");
    // The explicit null default keeps isRead null rather than 0 when the value is absent, so a
    // missing value is not read as unread.
    model.isRead = cursor.getIntOrDefault("isRead",null);
    model.picDate = cursor.getLongOrDefault("picDate");
  }

  @Override
  public final boolean exists(PicTable model, DatabaseWrapper wrapper) {
    // A model that was never inserted keeps Java's default id of 0, so this returns false without
    // a query; otherwise it counts rows whose id equals the model's.
    return model.id > 0 && SQLite.selectCountOf()
    .from(PicTable.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(PicTable model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.id));
    return clause;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "id";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Unlike getInsertStatementQuery, this statement names id and has nine placeholders, which
    // bindToStatement fills.
    return "INSERT INTO `PicTable`(`id`,`name`,`bid`,`fid`,`pvid`,`picUrl`,`localPath`,`isRead`,`picDate`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The fid and pvid TEXT columns that Migration3 adds are declared here too.
    return "CREATE TABLE IF NOT EXISTS `PicTable`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `bid` TEXT, `fid` TEXT, `pvid` TEXT, `picUrl` TEXT, `localPath` TEXT, `isRead` INTEGER, `picDate` INTEGER)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `PicTable` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `PicTable`(`name`,`bid`,`fid`,`pvid`,`picUrl`,`localPath`,`isRead`,`picDate`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`PicTable`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // The SET columns must stay aligned with bindToUpdateStatement's indexes 1 to 9, and the
    // trailing WHERE takes index 10.
    return "UPDATE `PicTable` SET `id`=?,`name`=?,`bid`=?,`fid`=?,`pvid`=?,`picUrl`=?,`localPath`=?,`isRead`=?,`picDate`=? WHERE `id`=?";
  }

  @Override
  public final PicTable newInstance() {
    return new PicTable();
  }
}
