/*
 * Concrete Room database for a single table, bzzz, at schema version 30. createOpenHelper wires a
 * RoomOpenHelper delegate that creates the table and records its identity hash in
 * room_master_table, and validates an existing table column by column. On open, the delegate
 * stores the handle, starts invalidation tracking and runs the registered callbacks. The
 * invalidation tracker watches the same bzzz table, and getReminderDao lazily builds one
 * ReminderDao_Impl bound to this database.
 */
package com.cytatro.room;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import core.app.db.ReminderDao;
import core.app.db.ReminderDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public final class ReminderDatabase_Impl extends ReminderDatabase {
  /**
   * Filled lazily by getReminderDao and null until its first call; volatile so the unlocked read
   * there sees the finished object.
   */
  public volatile ReminderDao reminderDao;

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Only bzzz is tracked, with no shadow tables or views, so changes to that one table are what
    // the tracker reports.
    HashMap _shadowTablesMap = new HashMap(0);
    HashMap _viewTables = new HashMap(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "bzzz");
  }

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The delegate's version 30 is the same version that Migration29To30 upgrades to.
    RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(30) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every NOT NULL column here must appear with notNull true in onValidateSchema, and _id
        // must appear as primary-key position 1. Any edit to this statement has to be mirrored
        // there, or opening an existing database fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `bzzz` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `bzzz_id` INTEGER, `user_id` INTEGER, `author_id` INTEGER, `date_bzzz_snoozed` TEXT, `date_birth` TEXT, `status_data` TEXT, `extra_alarm_interval` INTEGER, `extra_alarm_times` INTEGER, `extra_alarm_interval2` INTEGER, `extra_alarm_times2` INTEGER, `extra_alarm_data` TEXT, `extra_days_of_week` TEXT, `in_advance_interval` INTEGER, `sound` TEXT, `sound_data` TEXT, `extra_uri` TEXT, `extra_action` TEXT, `extra_data1` TEXT, `extra_data2` TEXT, `extra_data3` TEXT, `date_created` TEXT NOT NULL, `date_bzzz` TEXT NOT NULL, `status` TEXT NOT NULL, `alarm` TEXT NOT NULL, `local` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `color` INTEGER, `desc` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash written here is the same string passed first to RoomOpenHelper below, so the
        // two must stay identical.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2dfaffe0494548b9dc0411bddddb6830')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only bzzz is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `bzzz`");
        List<? extends RoomDatabase.Callback> _callbacks = ReminderDatabase_Impl.this.mCallbacks;
        if (_callbacks != null && _callbacks.size() > 0) {
          int size = _callbacks.size();
          for (int i = 0; i < size; i++) {
            // The callbacks have nothing to do here; only null entries are rejected.
            Objects.requireNonNull(ReminderDatabase_Impl.this.mCallbacks.get(i));
          }

        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List<? extends RoomDatabase.Callback> _callbacks = ReminderDatabase_Impl.this.mCallbacks;
        if (_callbacks != null && _callbacks.size() > 0) {
          int size = _callbacks.size();
          for (int i = 0; i < size; i++) {
            // The callbacks have nothing to do here; only null entries are rejected.
            Objects.requireNonNull(ReminderDatabase_Impl.this.mCallbacks.get(i));
          }

        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before internalInitInvalidationTracker runs and before the callbacks, so they can
        // reach the open handle through this object.
        ReminderDatabase_Impl.this.mDatabase = _db;
        // Tracking is set up before any callback's onOpen runs, so work done in a callback already
        // has a tracker in place.
        ReminderDatabase_Impl.this.internalInitInvalidationTracker(_db);
        List<? extends RoomDatabase.Callback> _callbacks = ReminderDatabase_Impl.this.mCallbacks;
        if (_callbacks != null && _callbacks.size() > 0) {
          int size = _callbacks.size();
          for (int i = 0; i < size; i++) {
            // Unlike in onCreate and dropAllTables, each callback's onOpen is actually invoked
            // here, in list order.
            ReminderDatabase_Impl.this.mCallbacks.get(i).onOpen(_db);
          }

        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migrations such as Migration29To30 are applied, so FTS sync triggers are
        // removed first.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Validates the existing bzzz table against the expected schema.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Sized for the 29 columns of bzzz. Each Column gives the name, the declared type, a
        // not-null flag, a primary-key position (1 only for _id, 0 elsewhere) and no default
        // value.
        HashMap _columnsBzzz = new HashMap(29);
        _columnsBzzz.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, 1));
        _columnsBzzz.put("bzzz_id", new TableInfo.Column("bzzz_id", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("author_id", new TableInfo.Column("author_id", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("date_bzzz_snoozed", new TableInfo.Column("date_bzzz_snoozed", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("date_birth", new TableInfo.Column("date_birth", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("status_data", new TableInfo.Column("status_data", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_alarm_interval", new TableInfo.Column("extra_alarm_interval", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("extra_alarm_times", new TableInfo.Column("extra_alarm_times", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("extra_alarm_interval2", new TableInfo.Column("extra_alarm_interval2", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("extra_alarm_times2", new TableInfo.Column("extra_alarm_times2", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("extra_alarm_data", new TableInfo.Column("extra_alarm_data", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_days_of_week", new TableInfo.Column("extra_days_of_week", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("in_advance_interval", new TableInfo.Column("in_advance_interval", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("sound", new TableInfo.Column("sound", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("sound_data", new TableInfo.Column("sound_data", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_uri", new TableInfo.Column("extra_uri", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_action", new TableInfo.Column("extra_action", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_data1", new TableInfo.Column("extra_data1", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_data2", new TableInfo.Column("extra_data2", "TEXT", false, 0, null, 1));
        _columnsBzzz.put("extra_data3", new TableInfo.Column("extra_data3", "TEXT", false, 0, null, 1));
        // From date_created through synced the not-null flag is true, matching the NOT NULL
        // columns in the CREATE statement.
        _columnsBzzz.put("date_created", new TableInfo.Column("date_created", "TEXT", true, 0, null, 1));
        _columnsBzzz.put("date_bzzz", new TableInfo.Column("date_bzzz", "TEXT", true, 0, null, 1));
        _columnsBzzz.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsBzzz.put("alarm", new TableInfo.Column("alarm", "TEXT", true, 0, null, 1));
        _columnsBzzz.put("local", new TableInfo.Column("local", "INTEGER", true, 0, null, 1));
        _columnsBzzz.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, 1));
        _columnsBzzz.put("color", new TableInfo.Column("color", "INTEGER", false, 0, null, 1));
        _columnsBzzz.put("desc", new TableInfo.Column("desc", "TEXT", false, 0, null, 1));
        // No foreign keys or indices are expected, so both sets are empty.
        HashSet _foreignKeysBzzz = new HashSet(0);
        HashSet _indicesBzzz = new HashSet(0);
        TableInfo _infoBzzz = new TableInfo("bzzz", _columnsBzzz, _foreignKeysBzzz, _indicesBzzz);
        // TableInfo.read loads the table as it exists on disk. Any difference in columns, types,
        // flags or keys makes equals false, and the result is reported as invalid with a message
        // listing both the expected and the found description.
        TableInfo _existingBzzz = TableInfo.read(_db, "bzzz");
        if (!_infoBzzz.equals(_existingBzzz)) {
          return new RoomOpenHelper.ValidationResult(false, "bzzz(com.cytatro.room.Reminder).\n Expected:\n" + _infoBzzz + "\n" + " Found:\n" + _existingBzzz);
        } else {
          return new RoomOpenHelper.ValidationResult(true, null);
        }
      }
    }, "2dfaffe0494548b9dc0411bddddb6830", "964d920c3f9697451516bc6aa6e8fe41");
    Context context = config.context;
    String name = config.name;
    // Checked before any helper is built, so with a null context the factory is never called.
    if (context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    } else {
      // The open callback built above is handed to the configured factory, which creates the
      // SQLite helper for the named database.
      return config.sqliteOpenHelperFactory.create(new SupportSQLiteOpenHelper.Configuration(context, name, _openCallback, false, false));
    }
  }

  @Override
  public ReminderDao getReminderDao() {
    // Fast path without locking once the DAO exists.
    if (this.reminderDao != null) {
      return this.reminderDao;
    } else {
      // Locks on this database. The second null check inside stops two threads from each creating
      // a ReminderDao_Impl, so every caller shares one DAO.
      synchronized(this) {
        if (this.reminderDao == null) {
          this.reminderDao = new ReminderDao_Impl(this);
        }

        return this.reminderDao;
      }
    }
  }
}
