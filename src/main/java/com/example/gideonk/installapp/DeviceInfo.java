/*
 * Pairs a Bluetooth device with a one-byte state value, both package-visible.
 */
package com.example.gideonk.installapp;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    Byte  state;
    BluetoothDevice btDevice;
}
