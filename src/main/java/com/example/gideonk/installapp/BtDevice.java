/*
 * Holds one scan hit (address, device handle and signal strength), with a linear lookup by address
 * over a list of them.
 */
package com.example.gideonk.installapp;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * A device found during a scan.
 */

public class BtDevice {

    public String address;
    public BluetoothDevice device;
    public Integer rssi;


    public BtDevice( String address, BluetoothDevice btDevice, int signal )
    {
        this.address = address;
        this.device = btDevice;
        this.rssi = signal;
    }


    /**
     * Linear scan with exact, case-sensitive String.equals on address. Every stored entry must
     * have a non-null address.
     */
    static boolean contains( ArrayList<BtDevice> list, String address)
    {
        for ( BtDevice device: list )
        {
            if ( device.address.equals( address ) )
            {
                return ( true );
            }
        }
        return (false );
    }

    @Override
    public String toString() {
        return "[ address=" + address + ", rssi=" + rssi + "]";
    }
}
