/*
 * Keeps analytics events waiting to be sent in the SQLite file sdanalytics.db, schema version 1,
 * whose single events table onCreate builds the first time the file is opened.
 */
package com.evrivio.sdanalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Queued analytics events, one row each, read and deleted by AnalyticsDataSenderService.
 */
public class SQLAnalyticsDataStorage extends SQLiteOpenHelper {
    public SQLAnalyticsDataStorage(Context context) {
        super(context, "sdanalytics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key and no NOT NULL are declared, so duplicate rows are kept and a column left out of
        // an insert holds null.
        db.execSQL("CREATE TABLE events (time INTEGER, deviceID TEXT, channelName TEXT, siteName TEXT,"
                + " accountID TEXT, subAppID TEXT, eventID TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
