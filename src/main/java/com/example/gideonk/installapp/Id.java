/*
 * Integer codes placed in a broadcast's "id" extra so a single receiver can tell message kinds
 * apart. The values must stay distinct and must not be -1.
 */
package com.example.gideonk.installapp;

final public class Id
{
    final static int MSG_SERVICE_INTENT = 1;
    final static int ACCELEROMETER_SERVICE_INTENT = 2;
    final static int BLUETOOTH_SERVICE_INTENT   =  3;
    final static int MQTT_MESSAGE_SERVICE_INTENT   =  4;
    final static int BLUETOOTH_COMMAND_INTENT  =  7;
    final static int WIFI_SERVICE_INTENT   =  6;
    final static int WIFI_COMMAND_INTENT  =  9;
    final static int BLUETOOTH_STATUS_INTENT  =  8;
    final static int BLUETOOTH_ESP32_STATUS_INTENT  =  10;
    final static int UI_ACTIVITY  =  11;
}
