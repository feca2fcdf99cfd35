/*
 * Receives BLE scan results, single or batched, and passes each one to addScanResult. That method
 * keeps only devices whose name starts with the prefix selected by mDeviceName ("GoPro" or
 * "MyESP32"). A new address is appended to the list shared with the creator, and is queued on
 * BlueToothService.deviceConnectQ unless best-RSSI mode is on. It also sets
 * BlueToothService.mScanDeviceFound. Scan failures are ignored.
 */
package com.example.gideonk.installapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;

public class BtScanCallbacks extends ScanCallback

{

    private ArrayList<BtDevice> mScanDeviceList = new ArrayList<>();

    private boolean mConnectBestRssi;
    private String mDeviceName;


    /**
     * The list passed in is kept by reference, so devices added here are visible to the caller.
     */
    BtScanCallbacks(ArrayList<BtDevice> scanDeviceList, boolean connectBestRssi, String deviceName ) {
        this.mScanDeviceList = scanDeviceList;
        this.mConnectBestRssi = connectBestRssi;
        this.mDeviceName = deviceName;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result)
    {
            addScanResult( result );
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results)
    {

        for ( ScanResult result : results )
        {
            addScanResult( result );
        }
    }

    @Override
    public void onScanFailed(int errorCode)
    {
     }

    /**
     * Deduplicates by address, so repeated advertisements from one device add a single entry.
     * Nameless devices are dropped before mDeviceName is even compared.
     */
    private void addScanResult( ScanResult result )
    {

        BluetoothDevice device = result.getDevice();
        String deviceAddress = device.getAddress();
        ParcelUuid[] uuids = device.getUuids();
        String deviceName = device.getName();
        int signal = result.getRssi();
        byte[] bytes = result.getScanRecord().getBytes();

        if ( (deviceName != null && deviceName.startsWith("GoPro") && mDeviceName.equals("GoPro") ) ||
                (deviceName != null && deviceName.startsWith("MyESP32") && mDeviceName.equals("MyESP32")  ) )
        {
            if ( !BtDevice.contains( mScanDeviceList, deviceAddress) )
            {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.btDevice = device;
                deviceInfo.state = 0;
                BtDevice btDevice = new BtDevice( deviceAddress, device, signal );
                mScanDeviceList.add( btDevice );

                // In best-RSSI mode the device is only recorded in the list with its signal and is
                // not queued for connection here.
                if ( !mConnectBestRssi )
                {
                    BlueToothService.deviceConnectQ.add( deviceInfo );
                }

                BlueToothService.mScanDeviceFound = true;
            }
        }
    }

}
