package com.raizlabs.android.dbflow.config;

/**
 * Registers the app's databases, as DBFlow's generated holder does.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {
  public GeneratedDatabaseHolder() {
    // Built only for its side effect of registering its tables with this holder.
    new BrivaroDataBrivaroData_Database(this);
  }
}
