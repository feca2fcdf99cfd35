/*
 * Stores outgoing messages in a SQLite table that works as a persistent send queue. add inserts
 * rows with state READY_TX, get returns the oldest ready row by dbId, the set methods move rows
 * between READY_TX and WAIT_FOR_ACK, and delete removes a row once sent. count covers only ready
 * rows. A single instance is built when the class loads, using StatusActivity's application
 * context, and opens the database in its constructor, so that context must exist before
 * getInstance is first used.
 */
package com.example.gideonk.installapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public final class MsgDbAdapter {
    private static final String DATABASE_TABLE = "msg";

    private static final String KEY_DB_ID      = "dbId";
    private static final String KEY_DEV_ID     = "devId";
    private static final String KEY_DATA       = "data";
    private static final String KEY_DATA_LENGTH= "dataLength";
    private static final String KEY_TOPIC      = "topic";
    private static final String KEY_QOS        = "qos";

    private static final String KEY_STATE      = "state";


    /**
     * Eager singleton: the constructor calls open(), so the database is created or opened when the
     * class is first used.
     */
    private static final MsgDbAdapter instance = new MsgDbAdapter(StatusActivity.getAppContext());

    /**
     * Values of the state column; get and count see only READY_TX rows.
     */
    private static int READY_TX     = 0;
    private static int WAIT_FOR_ACK = 1;

    public static MsgDbAdapter getInstance() {
        return instance;
    }

    /** reference to the database used by this application */
    private SQLiteDatabase database;

    private Context context;

    public MsgDbAdapter ( Context context )
    {
        this.context = context;
        open();
    }

    /** open, or create and open if not existing, the database */
    public void open() throws SQLException {
        // Each call replaces the helper and database reference, so open can be called again after
        // close.
        dbHelperMsg = new DbHelperMsg(context);
        database = dbHelperMsg.getWritableDatabase();
    }

    public void close() {
        database.close();
    }

    private DbHelperMsg dbHelperMsg;

    public long add(Msg msg) {

        ContentValues values=new ContentValues();

        values.put(KEY_DEV_ID,        msg.devId );
        // The whole data array is stored, not only its used part; a default Msg stores 1024 bytes
        // even when dataLength is 10.
        values.put(KEY_DATA,          msg.data );
        values.put(KEY_DATA_LENGTH,   msg.dataLength );
        values.put(KEY_TOPIC,         msg.topic );
        values.put(KEY_QOS,           msg.qos );

        values.put(KEY_STATE,         READY_TX);

        // dbId is left out so the database assigns it; the result is the new row id, or -1 on
        // failure, which MsgService.txMsg checks.
        return database.insert(DATABASE_TABLE, null, values);
    }

    public  Msg get() {
        // FIFO order: with rows 5 and 7 ready, row 5 is returned.
        String query = "SELECT " + KEY_DB_ID + "," +
                KEY_DEV_ID + "," +
                KEY_DATA + "," +
                KEY_DATA_LENGTH + "," +
                KEY_TOPIC + "," +
                KEY_QOS + "," +
                KEY_STATE + " " +
                "FROM " + DATABASE_TABLE + " " +
                "WHERE " + KEY_STATE + "=" + READY_TX + " " +
                "ORDER BY " + KEY_DB_ID + " ASC LIMIT 1";

        Cursor c = database.rawQuery(query, null);

        Msg msg = null;

        // No ready row leaves msg null, which the caller treats as an empty queue.
        if (c.moveToFirst()) {
            msg = new Msg();
            msg.dbId          = c.getLong(0);
            msg.devId         = c.getLong(1);
            msg.data          = c.getBlob(2);
            msg.dataLength    = (short)c.getInt(3);
            msg.topic         = c.getString(4);
            msg.qos           = c.getInt(5);
            msg.state         = c.getInt(6);
        }

        c.close();
        return msg;
    }

    public int count() {
        String query = "SELECT " + "count(*) FROM " + DATABASE_TABLE  + " " +
                "WHERE " + KEY_STATE + "=" + READY_TX;


        Cursor c = database.rawQuery(query, null);

        // count(*) always yields one row, so moveToFirst succeeds even on an empty table and the
        // result is 0.
        c.moveToFirst();
        int ret = c.getInt(0);
        c.close();
        return ret;
    }

    public boolean delete(long dbId) {
        // True only if a row with that id existed.
        return database.delete(DATABASE_TABLE, KEY_DB_ID + "=" + dbId, null) > 0;
    }

    public int setReadyTx(long dbId) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE, READY_TX);
        return database.update(DATABASE_TABLE, values, KEY_DB_ID + "=" + dbId, null);
    }

    public int setReadyTxAll() {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE,  READY_TX);
        // No where clause: every row, including those waiting for an ack, goes back to READY_TX;
        // MsgService calls this on create, close and connection loss.
        return database.update(DATABASE_TABLE, values, null, null);
    }


    /**
     * A waiting row is skipped by get and count until setReadyTx or setReadyTxAll resets it.
     */
    public int setWaitForAck(long dbId) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATE,  WAIT_FOR_ACK);
        return database.update(DATABASE_TABLE, values, KEY_DB_ID + "=" + dbId, null);
    }



}
