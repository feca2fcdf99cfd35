/*
 * Runs a background thread that drains the database queue to MQTT while a partial wake lock keeps
 * the CPU running. txMsg adds a message and broadcasts counters; the TxMsgQHandler loop publishes
 * the oldest ready row when MqttMessageService is connected and fewer than 10 deliveries are in
 * flight, and deletes it once the client accepts it. When disconnected with rows queued, the loop
 * asks MqttMessageService to reconnect. On create and destroy every row is reset to ready, so rows
 * left waiting are offered again.
 */
package com.example.gideonk.installapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class MsgService  extends Service {


    private static final String TAG = "msgService";

    public  static final  String BROADCAST_ACTION = "com.msgService";

    /**
     * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole life of
     * the service.
     */
    private static PowerManager.WakeLock WAKELOCK;
    private static Thread  txMsgQHandler;

    private static volatile long txSeqNoLast        = 0;
    /**
     * Set to the pass's start time after a publish; the loop compares it with currentTime to
     * decide whether to nap.
     */
    public  static volatile long lastTxTime         = System.currentTimeMillis();

    private static volatile long lastRxTime         = System.currentTimeMillis();



    /**
     * Set by onDestroy and checked at the top of each pass, in addition to the thread's interrupt
     * flag.
     */
    private volatile boolean destroy = false;


    /**
     * rx counts messages txMsg added to the database and tx counts messages the handler published;
     * sendIntent broadcasts both.
     */
    static Integer rx = 0;
    static Integer tx = 0;
    private static Integer state = 0;

    @Override
    public void onCreate()
    {
        super.onCreate();

        PowerManager pm = (PowerManager)  getSystemService(Context.POWER_SERVICE);
        WAKELOCK = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "msgService");
        WAKELOCK.acquire();

        // Rows left waiting by an earlier run become ready again before the sender starts.
        MsgDbAdapter.getInstance().setReadyTxAll();

        txMsgQHandler = new TxMsgQHandler();
        txMsgQHandler.setName("TxMsgQHandler");
        txMsgQHandler.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroy = true;
        // The interrupt wakes the thread from sleep; its catch sets stop and ends the loop.
        txMsgQHandler.interrupt();
        close();
        WAKELOCK.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public static int getTxMsgQSize() {
        return MsgDbAdapter.getInstance().count();
    }

    public static int connectionLost() {
        // Returns how many rows were reset, which is every row in the table.
        int ret = MsgDbAdapter.getInstance().setReadyTxAll();
        state = 1;
        return ret;
    }

    public static  void connectionComplete() {
        state = 2;
    }



    // Adds the message to the MsgQueue (database) for the TxMsgQHandler to send
    // Returns true on Success, False if message not added to the MsgQueue (database)
    public static synchronized boolean txMsg(Msg msg) {
        long ret = MsgDbAdapter.getInstance().add(msg);
        boolean txResult = false;
        if (ret != -1) {
            txResult = true;
            rx++;
        }
        // When disconnected only state changes; the message stays queued for the handler.
        if (!MqttMessageService.isConnected()) {
            state = 0;
        }


        sendIntent();
        return txResult;
    }





    // mark all queued messages as ready for transmission again
    public static synchronized boolean close() {
        MsgDbAdapter.getInstance().setReadyTxAll();
        Log.d(TAG, "Server Closed");
        return true;
    }



    /**
     * The id marks this broadcast as a counters update: queued, sent and current queue size.
     */
    private static void sendIntent( ) {

        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.MSG_SERVICE_INTENT);
        intent.putExtra("rx", rx);
        intent.putExtra("tx", tx);

        // Only READY_TX rows are counted, so a row waiting for an ack is not in q.
        intent.putExtra("q",getTxMsgQSize());
        StatusActivity.getAppContext().sendBroadcast(intent);
    }





    // -----------------------------------------------------------------------
    // TxMsgQHandler
    //
    class TxMsgQHandler extends Thread {

        private  boolean stop = false;



        public void run() {
            while  ( ( !stop ) && ( !isInterrupted()) && ( !destroy) ) {
                try {
                    long currentTime = System.currentTimeMillis();

                    // If MqttMessageService has not built its helper yet, this call throws and the
                    // generic catch logs it and naps 200 ms.
                    if ( MqttMessageService.isConnected() ) {

                        state = 2;

                        // At 10 or more in flight the pass sleeps 200 ms here and, since nothing
                        // was sent, 200 ms more below: 400 ms per pass.
                        if ( ( MqttMessageService.getPublishedInFlight() < 10 ) ) {

                            Boolean publishActive = false;



                            Msg msg = MsgDbAdapter.getInstance().get();
                            if ( msg != null )  {

                                publishActive = MqttMessageService.publish(msg);

                            }

                            if ( publishActive ) {
                                lastTxTime = currentTime;
                                tx++;

                                // The row is removed as soon as the client accepts the publish;
                                // from then on delivery depends on the MQTT client, not the table.
                                MsgDbAdapter.getInstance().delete(msg.dbId);
                                sendIntent();
                            } else {
                                // A failed publish leaves the row ready, so the next pass retries
                                // the same oldest row.
                                if ( msg != null) {
                                    Log.d(TAG, "Tx Error");
                                }

                            }
                        } else {

                            sleep(200);
                        }
                    } else {
                        // Reconnect only when something is waiting; with an empty queue the loop
                        // just naps.
                        if ( getTxMsgQSize() > 0 ) {
                            state = 1;
                            MqttMessageService.reconnect();
                            Log.d(TAG, "MQTT Reconnect:"+getTxMsgQSize());
                        }

                    }

                    // nap unless a message was just sent
                    if ( currentTime != lastTxTime ) {
                        // After a publish at t=1000, lastTxTime is 1000 too, so the next pass
                        // starts at once and rows go out back to back while the window allows.
                        sleep(200);
                    }


                } catch (InterruptedException e) {

                    // An interrupt ends the loop; other exceptions are logged and the loop naps, so
                    // one bad pass does not stop the sender.
                    stop = true;

                } catch (Exception e) {
                    Log.e(TAG, "TxMsgQHandler", e);
                    // SystemClock.sleep ignores interrupts, so this nap cannot throw.
                    SystemClock.sleep(200);
                }
            }
        }
    }
}
