/*
 * Keeps one MQTT client in a started service and exposes it to other code through static methods.
 * onCreate builds the MqttHelper and installs a callback that sets the shared state (0 on start
 * and connection loss, 2 on connect) and broadcasts it. isConnected, getPublishedInFlight,
 * reconnect and publish all go through the static mqttHelper, so onCreate must have run before
 * they are called. Incoming messages and delivery confirmations are only logged.
 */
package com.example.gideonk.installapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MqttMessageService extends Service {

    private static final String TAG = "MqttMessageService";
    public  static final String BROADCAST_ACTION = "com.mqttMessageService";

    /**
     * Read by other classes through getState; written only by startMqtt and the client callback.
     */
    public static Integer state = 0;

    static MqttHelper mqttHelper;



    public MqttMessageService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public void onCreate() {
        super.onCreate();

        startMqtt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // builds a new helper.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        if ( mqttHelper != null) {
            mqttHelper.close();
        }
    }




    public static int getState() {
        return state;
    }

    private void startMqtt(){
        // Broadcasting 0 before the client exists makes listeners show disconnected until
        // connectComplete reports 2.
        state = 0;
        sendIntent();
        mqttHelper = new MqttHelper(getApplicationContext());
        mqttHelper.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.d(TAG, "connectComplete");
                // connectComplete is also called after automatic reconnects (reconnect is true
                // then), so state returns to 2 either way.
                state = 2;
                sendIntent();
            }

            @Override
            public void connectionLost(Throwable cause) {
                Log.d(TAG, "connectionLost");
                state = 0;
                sendIntent();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Log.d(TAG, "messageArrived:" + message.toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "deliveryComplete");
            }
        });

    }


    public static boolean isConnected() {
        // False while the helper has no client; otherwise the client's own connection flag.
        return (mqttHelper.mqttAndroidClient != null) ? mqttHelper.mqttAndroidClient.isConnected() : false;
    }

    public static int getPublishedInFlight() {
        // Number of published messages not yet acknowledged; MsgService stops taking rows from its
        // queue while this is 10 or more.
        return mqttHelper.mqttAndroidClient.getPendingDeliveryTokens().length;

    }

    public static void reconnect () throws MqttException {
        mqttHelper.connect();
    }



    public static boolean publish(Msg msg) {

        // The MQTT message id is the queue row id cast to int, and QoS comes from the stored
        // message.
        MqttMessage message = new MqttMessage(msg.serialise());
        message.setId((int)msg.dbId);
        message.setQos(msg.qos);

        boolean ret = false;
        if (mqttHelper.mqttAndroidClient != null) {
            try {
                // True means the client accepted the message and returned a token, not that the
                // broker received it; any exception is printed and false is returned.
                if ( mqttHelper.mqttAndroidClient.publish(msg.topic, message) != null) {
                    ret = true;
                }
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
            } catch (MqttException e)  {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Publish Failure, No client connected");
        }
        return ret;
    }


    private void sendIntent( ) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // The id lets receivers on this action tell a state update from other messages.
        intent.putExtra("id", Id.MQTT_MESSAGE_SERVICE_INTENT);
        intent.putExtra("state", state);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }


}
