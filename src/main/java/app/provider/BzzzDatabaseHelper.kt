/*
 * Creates and migrates the SQLite database that holds the single bzzz table. SQLiteOpenHelper
 * calls onCreate on a fresh install and onUpgrade when the stored version is below
 * DATABASE_VERSION. The schema in onCreate and the table recreated when upgrading from version 28
 * list the same columns, so both paths end with the same layout.
 */
package app.provider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Database helper for provider
 */
class BzzzDatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase) {
        val builder = StringBuilder()
        // UNIQUE (bzzz_id) ON CONFLICT REPLACE makes an insert with an existing bzzz_id delete the
        // old row and add a new one with a new _id. Rows whose bzzz_id is NULL never conflict with
        // each other.
        builder.append("CREATE TABLE bzzz (")
        builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
        builder.append("bzzz_id INTEGER,")
        builder.append("user_id INTEGER,")
        builder.append("author_id INTEGER,")
        builder.append("color INTEGER,")
        builder.append("desc TEXT,")
        // The columns status, date_created, date_bzzz, alarm, synced and local are NOT NULL, so
        // every insert has to supply them.
        builder.append("status TEXT NOT NULL,")
        builder.append("status_data TEXT,")
        builder.append("date_created TEXT NOT NULL,")
        builder.append("date_bzzz TEXT NOT NULL,")
        builder.append("date_bzzz_snoozed TEXT,")
        builder.append("date_birth TEXT,")
        builder.append("alarm TEXT NOT NULL,")
        builder.append("extra_alarm_interval INTEGER,")
        builder.append("extra_days_of_week TEXT,")
        builder.append("extra_alarm_times INTEGER,")
        builder.append("extra_alarm_interval2 INTEGER,")
        builder.append("extra_alarm_times2 INTEGER,")
        builder.append("extra_alarm_data TEXT,")
        builder.append("in_advance_interval INTEGER,")
        builder.append("sound TEXT,")
        builder.append("sound_data TEXT,")
        builder.append("extra_uri TEXT,")
        builder.append("extra_action TEXT,")
        builder.append("extra_data1 TEXT,")
        builder.append("extra_data2 TEXT,")
        builder.append("extra_data3 TEXT,")
        builder.append("synced INTEGER NOT NULL,")
        builder.append("local INTEGER NOT NULL,")
        builder.append("UNIQUE (bzzz_id) ON CONFLICT REPLACE")
        builder.append(")")
        database.execSQL(builder.toString())
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 28 is migrated. Any other old version leaves the table as it was, while the
        // stored version still becomes 29.
        if (oldVersion == 28) {
            val builder = StringBuilder()
            database.execSQL("BEGIN TRANSACTION;")
            // Rows are parked in a temporary table with the version 28 columns, then bzzz is
            // dropped and recreated. This is how column types such as color change from TEXT to
            // INTEGER.
            builder.append("CREATE TEMPORARY TABLE bzzz_backup (")
            builder.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
            builder.append("bzzz_id INTEGER,")
            builder.append("user_id INTEGER,")
            builder.append("author_id INTEGER,")
            builder.append("color TEXT NOT NULL,")
            builder.append("desc TEXT,")
            builder.append("date_created TEXT NOT NULL,")
            builder.append("date_bzzz TEXT NOT NULL,")
            builder.append("date_bzzz_snoozed TEXT,")
            builder.append("alarm TEXT NOT NULL,")
            builder.append("extra_alarm_interval TEXT,")
            builder.append("extra_days_of_week TEXT,")
            builder.append("extra_uri TEXT,")
            builder.append("extra_action TEXT,")
            builder.append("extra_data1 TEXT,")
            builder.append("extra_data2 TEXT,")
            builder.append("extra_data3 TEXT,")
            builder.append("status TEXT NOT NULL,")
            builder.append("list TEXT,")
            builder.append("enabled INTEGER NOT NULL,")
            builder.append("synced INTEGER NOT NULL,")
            builder.append("local INTEGER NOT NULL,")
            builder.append("UNIQUE (bzzz_id) ON CONFLICT REPLACE")
            builder.append(");")
            database.execSQL(builder.toString())
            // _id is left out of the copy, so backup rows receive fresh ids.
            database.execSQL("INSERT INTO bzzz_backup (bzzz_id,user_id,author_id,color,desc,date_created,date_bzzz,date_bzzz_snoozed,alarm,extra_alarm_interval,extra_days_of_week,extra_uri,extra_action,extra_data1,extra_data2,extra_data3,status,list,enabled,synced,local) SELECT bzzz_id,user_id,author_id,color,desc,date_created,date_bzzz,date_bzzz_snoozed,alarm,extra_alarm_interval,extra_days_of_week,extra_uri,extra_action,extra_data1,extra_data2,extra_data3,status,list,enabled,synced,local FROM bzzz")
            database.execSQL("DROP TABLE bzzz")
            database.execSQL("CREATE TABLE bzzz (_id INTEGER PRIMARY KEY AUTOINCREMENT,bzzz_id INTEGER,user_id INTEGER,author_id INTEGER,color INTEGER,desc TEXT,status TEXT NOT NULL,status_data TEXT,date_created TEXT NOT NULL,date_bzzz TEXT NOT NULL,date_bzzz_snoozed TEXT,date_birth TEXT,alarm TEXT NOT NULL,extra_alarm_interval INTEGER,extra_days_of_week TEXT,extra_alarm_times INTEGER,extra_alarm_interval2 INTEGER,extra_alarm_times2 INTEGER,extra_alarm_data TEXT,in_advance_interval INTEGER,sound TEXT,sound_data TEXT,extra_uri TEXT,extra_action TEXT,extra_data1 TEXT,extra_data2 TEXT,extra_data3 TEXT,synced INTEGER NOT NULL,local INTEGER NOT NULL,UNIQUE (bzzz_id) ON CONFLICT REPLACE)")
            // Every migrated row gets synced = 0. The list and enabled columns are not carried
            // over, and columns new in version 29, such as status_data, date_birth and sound, stay
            // NULL.
            database.execSQL("INSERT INTO bzzz(bzzz_id,user_id,author_id,color,desc,date_created,date_bzzz,date_bzzz_snoozed,alarm,extra_alarm_interval,extra_days_of_week,extra_uri,extra_action,in_advance_interval,extra_data2,extra_data3,status,synced,local) SELECT bzzz_id,user_id,author_id,color,desc,date_created,date_bzzz,date_bzzz_snoozed,alarm,extra_alarm_interval,extra_days_of_week,extra_uri,extra_action,extra_data1,extra_data2,extra_data3,status,0,local FROM bzzz_backup;")
            // The temporary table is not dropped here, and SQLite removes it when the connection
            // closes.
            database.execSQL("COMMIT;")
        }
    }

    companion object {
        val DATABASE_NAME = "com.cytatro.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the previously stored
         * version on the next open.
         */
        val DATABASE_VERSION = 29
    }
}
