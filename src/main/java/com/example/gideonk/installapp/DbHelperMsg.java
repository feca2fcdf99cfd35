/*
 * Opens a SQLite database named "msg" with one table, also named "msg", whose rows hold a device
 * id, a payload blob and its length, a topic, a qos and a state. Any version increase drops the
 * table and recreates it, so stored rows are discarded.
 */
package com.example.gideonk.installapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This database stores messages.
 *
 */

public final class DbHelperMsg extends SQLiteOpenHelper
{

    private static final int DATABASE_VERSION = 3;

    private static final String DATABASE_NAME = "msg";
    /**
     * dbId INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that leaves it null gets the
     * next id. An insert without a topic fails because of NOT NULL.
     */
    private static final String COMMS_DATABASE_CREATE =
            "CREATE TABLE " + DATABASE_NAME + " (" +
                    "dbId INTEGER PRIMARY KEY, " +
                    "devId INT," +
                    "data BLOB, " +
                    "dataLength INT, " +
                    "topic TEXT NOT NULL," +
                    "qos INT," +
                    "state INT" +
                    ");";


    public DbHelperMsg(final Context context)
    {
        super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        db.execSQL( COMMS_DATABASE_CREATE );
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Drops rather than migrates. Raising DATABASE_VERSION therefore empties the table on
        // devices that already have it.
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME );
        onCreate( db );
    }

}
