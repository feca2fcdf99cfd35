/*
 * Builds one MqttAndroidClient for the broker URI in the mqttServerUri string resource, with a
 * fresh random client id, and starts connecting at once. connect is guarded by a volatile flag, so
 * a second call made while an attempt is still pending does nothing. The flag is cleared on
 * success, on failure and when connect throws at once, so a later call can try again. Callers
 * attach their message and connection callback with setCallback and end the session with close.
 */
package com.example.gideonk.installapp;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Owns the Paho client for the broker named by the mqttServerUri setting and connects it with
 * automatic reconnect.
 */
public class MqttHelper {

    private static final String TAG = "MqttHelper";

    public MqttAndroidClient mqttAndroidClient;

    /** True from a connect call until its outcome arrives, so that connects do not pile up. */
    private volatile boolean connecting;

    public MqttHelper(Context context) {
        // The connection starts inside the constructor, so a callback set afterwards with
        // setCallback can miss events from this first attempt.
        mqttAndroidClient = new MqttAndroidClient(context, context.getString(R.string.mqttServerUri), MqttClient.generateClientId());
        connect();
    }

    public void setCallback(MqttCallbackExtended callback) {
        mqttAndroidClient.setCallback(callback);
    }

    public void connect() {
        if (connecting) {
            return;
        }
        connecting = true;
        MqttConnectOptions options = new MqttConnectOptions();
        // Paho re-establishes a dropped connection by itself, so connect only needs calling again
        // after an attempt has failed outright.
        options.setAutomaticReconnect(true);
        try {
            mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    connecting = false;
                    Log.d(TAG, "connected");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    connecting = false;
                    Log.d(TAG, "connect failed: " + exception);
                }
            });
        } catch (MqttException e) {
            // Without this reset a synchronous failure would leave the flag set, and every later
            // connect would return at once.
            connecting = false;
            Log.e(TAG, "connect", e);
        }
    }

    public void close() {
        try {
            mqttAndroidClient.disconnect();
        } catch (MqttException e) {
            Log.e(TAG, "close", e);
        }
    }
}
