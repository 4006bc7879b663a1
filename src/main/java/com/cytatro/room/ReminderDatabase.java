/*
 * Room database base class that writes reminders through the DAO and refreshes alarms afterwards.
 * The Companion lazily builds one of two process-wide instances over the same database file, one
 * of which allows main-thread queries, and both register the empty 29-to-30 migration.
 * saveReminder inserts or updates a reminder and can ask AlarmService to reschedule. The two
 * snooze methods stamp a snoozed date, status and alarm count on each reminder, save each one
 * without rescheduling, then reschedule at most once for the whole batch.
 */
package com.cytatro.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.cytatro.service.AlarmService;

import core.app.db.Reminder;
import core.app.db.ReminderDao;
import core.app.db.ReminderDao_Impl;
import core.app.util.time.DateTime;
import core.app.util.time.TimeRuler;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ReminderDatabase extends RoomDatabase {
  public static final ReminderDatabase.Companion Companion = new ReminderDatabase.Companion(null);
  /**
   * Assigned in the static block below, so it exists before either Companion builder passes it to
   * addMigrations.
   */
  public static final ReminderDatabase.Migration29To30 migration29To30;
  /**
   * Volatile, so the unlocked first read in getInstance sees a fully built database published by
   * another thread.
   */
  public static volatile ReminderDatabase instance;
  /**
   * Kept separate from instance because this one is built with allowMainThreadQueries, though both
   * open the same "com.cytatro.db" file.
   */
  public static volatile ReminderDatabase instanceMainThread;

  // Default-argument bridge: updateAlarms falls back to true when bit 4 of mask is set.
  public static void saveReminder$default(ReminderDatabase database, Context context, Reminder reminder, boolean updateAlarms, int mask, Object marker) {
    database.saveReminder(context, reminder, (mask & 4) != 0 ? true : updateAlarms);
  }

  /**
   * Room supplies the implementation, and saveReminder casts the result to ReminderDao_Impl, so
   * any other DAO type fails there with a ClassCastException.
   */
  public abstract ReminderDao getReminderDao();

  /**
   * A null id marks a reminder not yet stored, so it is inserted; any other id is updated in
   * place. With updateAlarms true, alarms are rescheduled right after the write.
   */
  public final void saveReminder(Context context, Reminder reminder, boolean updateAlarms) {
    if (reminder.id == null) {
      ((ReminderDao_Impl) getReminderDao()).insert(reminder);
    } else {
      ((ReminderDao_Impl) getReminderDao()).update(reminder);
    }

    if (updateAlarms) {
      AlarmService.Companion.reschedule(context, false, true);
    }
  }

  public final void snoozeReminders(Context context, List<Reminder> reminderList, long minsIncrement, boolean updateAlarms) {
    // Built once, so every reminder in the list is compared with, and snoozed from, the same base
    // time.
    DateTime baseTime = new DateTime();
    for (Reminder reminder : reminderList) {
      DateTime todayTime = new DateTime(baseTime);
      DateTime reminderTime = new DateTime(reminder.date, true);
      // Example with minsIncrement 15 and a base of 10:00: a reminder due at 10:30 is still ahead,
      // so addMinutes moves it to 10:45 before normalize(1). One due at 09:00 has passed, so it is
      // snoozed from the base to 10:15 instead.
      if (reminderTime.isAfter(baseTime)) {
        reminderTime.addMinutes(minsIncrement);
        reminderTime.normalize(1);
        reminder.snoozedDate = reminderTime.value;
      } else {
        todayTime.addMinutes(minsIncrement);
        todayTime.normalize(1);
        reminder.snoozedDate = todayTime.value;
      }
      // Status and alarmCount are reset in either branch. Each save passes false, so alarms are
      // not rescheduled once per reminder.
      reminder.setStatus("SNOOZED");
      reminder.alarmCount = 0L;
      saveReminder(context, reminder, false);
    }

    // Runs even for an empty list when updateAlarms is true, giving one reschedule for the whole
    // batch.
    if (updateAlarms) {
      AlarmService.Companion.reschedule(context, false, true);
    }
  }

  /**
   * Same flow as snoozeReminders, but the minutes come from rule.snoozeMinutes for each reminder.
   * That call is made only in the branch taken and always gets the shared base time.
   */
  public final void snoozeRemindersWithRuler(Context context, List<Reminder> reminderList, TimeRuler rule, boolean updateAlarms) {
    DateTime baseTime = new DateTime();
    for (Reminder reminder : reminderList) {
      DateTime todayTime = new DateTime(baseTime);
      DateTime reminderTime = new DateTime(reminder.date, true);
      if (reminderTime.isAfter(baseTime)) {
        reminderTime.addMinutes(rule.snoozeMinutes(reminder, baseTime));
        reminderTime.normalize(1);
        reminder.snoozedDate = reminderTime.value;
      } else {
        todayTime.addMinutes(rule.snoozeMinutes(reminder, baseTime));
        todayTime.normalize(1);
        reminder.snoozedDate = todayTime.value;
      }
      reminder.setStatus("SNOOZED");
      reminder.alarmCount = 0L;
      saveReminder(context, reminder, false);
    }

    if (updateAlarms) {
      AlarmService.Companion.reschedule(context, false, true);
    }
  }

  static {
    migration29To30 = new ReminderDatabase.Migration29To30();
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
    }

    /**
     * Double-checked locking. The unlocked read returns an already built instance without taking
     * the lock. The second read inside the lock stops two threads that both saw null from building
     * two databases. The application context is used so the singleton does not keep the caller's
     * context alive.
     */
    public final ReminderDatabase getInstance(Context context) {
      ReminderDatabase dbInstance = ReminderDatabase.instance;
      ReminderDatabase result;
      if (dbInstance == null) {
        synchronized (this) {
          result = ReminderDatabase.instance;
          if (result == null) {
            RoomDatabase.Builder<ReminderDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), ReminderDatabase.class, "com.cytatro.db");
            builder.addMigrations(ReminderDatabase.migration29To30);

            result = builder.build();
            ReminderDatabase.instance = result;
          }
        }
      } else {
        result = dbInstance;
      }

      return result;
    }

    /**
     * Same pattern and the same Companion lock as getInstance, but on its own field, so the first
     * call here builds a second database object for the same file.
     */
    public final ReminderDatabase getInstanceMainThread(Context context) {
      ReminderDatabase dbInstance = ReminderDatabase.instanceMainThread;
      ReminderDatabase result;
      if (dbInstance == null) {
        synchronized (this) {
          result = ReminderDatabase.instanceMainThread;
          if (result == null) {
            RoomDatabase.Builder<ReminderDatabase> builder = Room.databaseBuilder(context.getApplicationContext(), ReminderDatabase.class, "com.cytatro.db");
            builder.addMigrations(ReminderDatabase.migration29To30);
            // Allows queries on the main thread.
            builder.allowMainThreadQueries();

            result = builder.build();
            ReminderDatabase.instanceMainThread = result;
          }
        }
      } else {
        result = dbInstance;
      }

      return result;
    }
  }

  /**
   * Registered by both builders, so a version-29 database opens at version 30 with its data kept,
   * since only the version number changes.
   */
  public static final class Migration29To30 extends Migration {
    public Migration29To30() {
      super(29, 30);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
      // No schema changes are needed between versions 29 and 30.
    }
  }
}
