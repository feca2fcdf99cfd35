/*
 * Runs an Android service that finds nearby Bluetooth LE peripherals, connects to one and
 * exchanges short commands and data with it over GATT. Most public static request methods store a
 * command code and its parameters in static fields, then either start a timed scan or queue the
 * strongest device kept from the last scan; when a scan ends, the stopScan runnable picks and
 * queues the strongest result. A background thread polls that queue every half second and connects
 * only when no link is open or pending, using GattGoProClientCallback for
 * COMMAND_REQUEST_GO_PRO_INFO and GattESP32ClientCallback for every other command. After service
 * discovery the callback issues the first read or write for the current command, and each
 * completion callback starts the next step, since Android's GATT client runs one request at a
 * time. Progress and results reach the rest of the app as broadcasts with action BROADCAST_ACTION.
 */
package com.example.gideonk.installapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * All scan and connection state lives in static fields, so the request methods called from
 * elsewhere in the app and the callbacks from the Bluetooth stack see the same values; one scan
 * and one GATT connection are tracked at a time.
 */
public class BlueToothService extends Service {
    private static final String TAG = "BlueToothService";
    /**
     * Command codes name the operation in progress; the current one is held in command and tells
     * connectDevice which callback to use and onServicesDiscovered which write to issue.
     */
    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_REQUEST_GO_PRO_INFO = 1;
    public static final int COMMAND_SET_GO_PRO_INFO = 2;

    public static final int COMMAND_GO_PRO_REQUEST_START_CAPTURE = 3;
    public static final int COMMAND_GO_PRO_REQUEST_STOP_CAPTURE = 4;
    public static final int COMMAND_SET_MQTT_INFO = 5;
    public static final int COMMAND_SET_HOLE_STATE = 6;
    public static final int COMMAND_REQUEST_DOWNLOADS = 7;
    public static final int COMMAND_MQTT_REQUEST_CONNECT = 8;
    public static final int COMMAND_CONNECT_BEST_RSSI_ESP_DEVICE = 9;
    public static final int COMMAND_REQUEST_ESP_STATE = 10;
    public static final int COMMAND_TX_BLOB = 11;

    /**
     * Result codes sent as the status extra of command broadcasts; they are a separate set from
     * the command codes even where the numbers match. COMMAND_DEVICE_DOWNLOADED is the one status
     * after which sendCommandIntent keeps the current command.
     */
    public static final int COMMAND_COMPLETE = 0;
    public static final int COMMAND_ERROR = 1;
    public static final int COMMAND_DEVICE_DOWNLOADED = 2;



    /**
     * Progress codes sent by sendStatusIntent for scanning, connecting and disconnecting.
     */
    public static final int STATUS_SCANNING = 2;
    public static final int STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND = 3;
    public static final int STATUS_SCAN_COMPLETE_DEVICE_FOUND = 4;
    public static final int STATUS_CONNECTING = 5;
    public static final int STATUS_CONNECTED = 6;
    public static final int STATUS_DISCONNECTED = 7;
    public static final int STATUS_READ_ERROR = 8;



    /**
     * The operation in progress. Each request method sets it, connectDevice and
     * onServicesDiscovered read it, and sendCommandIntent sets it back to COMMAND_NONE for any
     * status other than COMMAND_DEVICE_DOWNLOADED.
     */
    private static Integer command = COMMAND_NONE;

    public static final String BROADCAST_ACTION = "com.bluetoothService";
    /**
     * Created in startScan on the calling thread's Looper to post stopScan, and set back to null
     * when stopScan runs.
     */
    private static Handler mHandler;
    /**
     * Scan windows in milliseconds passed to startScan: 10 s when looking for DEVICE_ESP32, 7 s
     * for DEVICE_GOPRO.
     */
    static final long ESP32_SCAN_TIME = 10000;
    static final long GO_PRO_SCAN_TIME = 7000;
    /**
     * Progress values for updateHoleState and txBlobState: UPDATE_STATE_Q once a request is
     * queued, UPDATE_STATE_TX while later blob pages are written, UPDATE_STATE_COMPLETE when idle
     * or done.
     */
    static final int UPDATE_STATE_Q = 0;
    static final int UPDATE_DEVICE_STATE = 1;
    static final int UPDATE_STATE_TX = 1;
    static final int UPDATE_STATE_COMPLETE = 2;
    /**
     * Both start as UPDATE_STATE_COMPLETE, meaning no write is pending.
     */
    static int updateHoleState = UPDATE_STATE_COMPLETE;
    static int txBlobState = UPDATE_STATE_COMPLETE;
    static final int SCAN_INTERVAL = 60000;


    /**
     * Checked by the queue thread on each pass, alongside its interrupt flag, as a condition for
     * leaving its loop.
     */
    private volatile boolean destroy = false;

    private static BluetoothLeScanner mBluetoothLeScanner;
    private static BluetoothAdapter mBluetoothAdapter;
    private static ScanCallback mScanCallback;
    /**
     * mConnecting is true from connectDevice until the link is up, and mConnected from then until
     * disconnectGattServer. The queue thread starts no new connection while either is set, and
     * getState folds both into one number.
     */
    private static boolean mConnecting;
    private static boolean mConnected;
    /**
     * The current GATT client, set from connectGatt and again on service discovery;
     * disconnectGattServer accepts it as null, which covers the case where nothing has connected
     * yet.
     */
    private static BluetoothGatt mGatt;
    static final int DEVICE_NONE = 0;
    static final int DEVICE_ESP32 = 1;
    static final int DEVICE_GOPRO = 2;
    /**
     * Kind of peripheral the last scan looked for. Most request methods rescan when it is not
     * DEVICE_ESP32, because the kept results then belong to the other kind.
     */
    private static int mDevice = DEVICE_NONE;

    private static boolean mScanning;
    /**
     * When true, a successful write to the state characteristic and a later state notification
     * leave the link open. It is set per command in onServicesDiscovered and cleared on every
     * disconnect.
     */
    private static boolean mStayConnected = false;
    /**
     * Results of the last scan. startScan empties it and hands it to BtScanCallbacks, and stopScan
     * and the request methods sort it strongest first, so it never mixes two scans.
     */
    private static ArrayList<BtDevice> mScanDeviceList = new ArrayList<>();
    /**
     * Read by stopScan when the scan was not started in best-RSSI mode, where true makes the scan
     * count as a success; startScan resets it to false.
     */
    public static boolean mScanDeviceFound = false;
    private static long mScanCompleteTime = 0;
    /**
     * Chosen per scan in startScan; decides whether stopScan picks and queues the strongest device
     * or only reports mScanDeviceFound.
     */
    public static Boolean mConnectBestRssi = false;

    /**
     * SharedPreferences keys under which setMqttInfo stores the MQTT credentials and
     * settingsReload reads them back.
     */
    public static final String KEY_SSID = "wifi_ssid";
    public static final String KEY_PASSWORD = "wifi_password";


    static final int DEVICE_CONNECT_Q_SIZE = 16;

    /**
     * Targets waiting for the connection thread. Every producer in this file calls clear() before
     * add(), so a new request replaces any target still waiting; add() throws
     * IllegalStateException only when 16 entries are already present.
     */
    public static BlockingQueue<DeviceInfo> deviceConnectQ = new LinkedBlockingQueue<>(DEVICE_CONNECT_Q_SIZE);


    /**
     * Parameters of the pending command, copied into characteristic values once the ESP32 callback
     * has discovered services; they keep their values after the command completes.
     */
    private static String goProSsid = "";
    private static String goProPassword = "";
    private static String goProMac = "";
    private static byte[] txBlob;
    private static byte holeState = 0;
    private static byte txBlobId = 0;
    private static byte txBlobPageNo = 0;
    public static String mqttSsid = "";
    public static String mqttPassword = "";

    /**
     * Strongest device from the last best-RSSI scan. While it is non-null, txBlob connects to it
     * directly, and clearPairedDevice makes the next txBlob scan again.
     */
    private static BluetoothDevice pairedDevice = null;


    /**
     * Started in onCreate and interrupted in onDestroy; it is the only caller of connectDevice.
     */
    private static Thread deviceConnectQHandler;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("id", -1) == Id.UI_ACTIVITY && intent.getBooleanExtra("startScan", false)) {
                boolean scanning = mScanning;
            }
        }
    };


    public BlueToothService() {
    }

    /**
     * Restores the MQTT credentials saved by setMqttInfo so they survive a restart of the service;
     * missing keys read as empty strings.
     */
    private void settingsReload()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        mqttSsid = sharedPreferences.getString(KEY_SSID, "");
        mqttPassword = sharedPreferences.getString(KEY_PASSWORD, "");
    }



    /**
     * Binding is not supported; the service is only started, and any bind attempt throws
     * UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Loads saved settings, takes the Bluetooth adapter that every later scan uses, and starts the
     * connection thread, which needs this instance for connectDevice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        settingsReload();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        String info = "Device Info\n" +
                "Name: " + mBluetoothAdapter.getName() +
                "\nAddress: " + mBluetoothAdapter.getAddress();
        // Missing BLE support is only logged; the service keeps running.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logError("No LE Support.");
        }
        deviceConnectQHandler = new DeviceConnectQHandler();
        deviceConnectQHandler.setName("deviceConnectQHandler");
        deviceConnectQHandler.start();
    }

    public static void clearPairedDevice() {
        pairedDevice = null;
    }

    /**
     * Start intents carry no work here; START_STICKY asks the system to recreate the service after
     * it is killed, which runs onCreate again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Interrupting wakes the queue thread out of sleep with InterruptedException, which ends
        // its loop.
        deviceConnectQHandler.interrupt();
        // A running scan, its pending stop and the connection end with the service.
        if (mScanning) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            mHandler.removeCallbacks(stopScan);
            mScanning = false;
        }
        disconnectGattServer(mGatt);
    }

    /**
     * Broadcasts the combined value from getState; sent on every disconnect, at the end of each
     * scan and when a link comes up.
     */
    private static void sendIntent()
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_SERVICE_INTENT);
        intent.putExtra("state", getState());
        StatusActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Broadcasts updateHoleState so listeners can follow a hole-state write from queued to
     * complete.
     */
    private static void sendUpdateHoleStateIntent()
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_SERVICE_INTENT);
        intent.putExtra("updateHoleState", updateHoleState);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Broadcasts txBlobState so listeners can follow a blob transfer from queued to complete.
     */
    private static void sendTxBlobIntent()
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_SERVICE_INTENT);
        intent.putExtra("txBlobState", txBlobState);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Sends a STATUS_ code together with the current command, so the receiver knows which request
     * the progress belongs to; unlike sendCommandIntent it leaves command unchanged.
     */
    public static void sendStatusIntent(int status)
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_STATUS_INTENT);
        intent.putExtra("command", command);
        intent.putExtra("status", status);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Forwards the fields decoded from a state notification; setPackage limits the broadcast to
     * this app's package.
     */
    private static void sendEsp32StateIntent(byte systemState, int counter, float gpsLatitude, float gpsLongitude, int gpsAccuracy, int gpsDateTime, byte numSdFilesToSend, byte numSdFilesSent) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_ESP32_STATUS_INTENT);
        intent.putExtra("flags", systemState);
        intent.putExtra("counter", counter);
        intent.putExtra("latitude", gpsLatitude);
        intent.putExtra("longitude", gpsLongitude);
        intent.putExtra("accuracy", gpsAccuracy);
        intent.putExtra("gpsDateTime", gpsDateTime);
        intent.putExtra("numElements", numSdFilesToSend);
        intent.putExtra("sdFileCount", numSdFilesSent);
        Context context = StatusActivity.getAppContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Result broadcast without credentials, used for every result except the one that ends the
     * three-characteristic read in GattGoProClientCallback.
     */
    private static void sendCommandIntent(int status) {
        sendCommandIntent(status, "", "", "");
    }

    /**
     * Sends the result of the current command. The credential extras are attached only for
     * COMMAND_REQUEST_GO_PRO_INFO. The command extra is captured before command goes back to
     * COMMAND_NONE, and that reset is skipped only for COMMAND_DEVICE_DOWNLOADED, so one result
     * normally ends the command.
     */
    private static void sendCommandIntent(int status, String ssid, String password, String name) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_COMMAND_INTENT);
        intent.putExtra("command", command);
        intent.putExtra("status", status);
        if (command == COMMAND_REQUEST_GO_PRO_INFO) {
            intent.putExtra("ssid", ssid);
            intent.putExtra("password", password);
            intent.putExtra("name", name);
        }
        if (status != COMMAND_DEVICE_DOWNLOADED) {
            command = COMMAND_NONE;
        }
        Context context = StatusActivity.getAppContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    /**
     * Asks the UI, by broadcast, to have Bluetooth switched on; the startScan call that triggered
     * it has already returned false.
     */
    private static void sendBtRequestIntent()
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_SERVICE_INTENT);
        intent.putExtra("btRequest", true);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }
    /**
     * Asks the UI, by broadcast, to request fine location permission; the user has to start the
     * scan again afterwards.
     */
    private static void sendLocationPermissionRequestIntent()
    {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.putExtra("id", Id.BLUETOOTH_SERVICE_INTENT);
        intent.putExtra("locationPermissionRequest", true);
        StatusActivity.getAppContext().sendBroadcast(intent);
    }

    /**
     * Folds the three flags into one value: 0 idle, 1 scanning or connecting, 2 connected.
     * Connected wins because it is checked last, so mScanning true and mConnected true gives 2.
     */
    public static int getState() {
        int r = 0;
        if (mScanning) {
            r = 1;
        }
        if (mConnecting) {
            r = 1;
        }
        if (mConnected) {
            r = 2;
        }
        return r;
    }

    public static int getUpdateHoleState()
    {
        return updateHoleState;
    }

    /**
     * Selects the strongest ESP32 device found so far and queues it, or scans first. A scan is
     * forced when asked for, when no results are kept, or when the last scan looked for the other
     * kind; the choice then happens in stopScan, because best-RSSI mode is passed as true. Returns
     * false only when startScan refuses because Bluetooth is off or permission is missing.
     */
    public static boolean connectBestRssiEspDevice(boolean forceScan) {
        command = COMMAND_CONNECT_BEST_RSSI_ESP_DEVICE;
        boolean result = true;
        if (forceScan || (mScanDeviceList.size() == 0) || (mDevice != DEVICE_ESP32))  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            // Sorts in place by rssi in descending order, so the strongest signal ends up at index
            // 0 and the list keeps that order afterwards.
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });

            // The found status is sent before queuing, and the queue is cleared so this target
            // replaces any that is still waiting.
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }

    /**
     * Ends the current connection; returns true in every case because disconnectGattServer handles
     * a null client.
     */
    public static boolean disconnectDevice()
    {
        disconnectGattServer(mGatt);
        return true;
    }

    /**
     * Always scans, in best-RSSI mode for DEVICE_GOPRO, because kept ESP32 results are of the
     * wrong kind; connectDevice then picks GattGoProClientCallback, whose result carries the name,
     * SSID and password.
     */
    public static boolean requestGoProInfo()
    {
        command = COMMAND_REQUEST_GO_PRO_INFO;

        return startScan(DEVICE_GOPRO, GO_PRO_SCAN_TIME, true);
    }

    /**
     * Same selection as connectBestRssiEspDevice, but under COMMAND_REQUEST_ESP_STATE the link
     * stays open after the state write only until the state notification arrives.
     */
    public static boolean requestEsp32State(boolean forceScan) {
        command = COMMAND_REQUEST_ESP_STATE;
        boolean result = true;
        if (forceScan || (mScanDeviceList.size() == 0) || (mDevice != DEVICE_ESP32))  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }

    /**
     * Stores the values to be written before anything else, so they are in place whichever path
     * reaches onServicesDiscovered. mac is expected as colon-separated hex octets and is parsed
     * only when the password write is acknowledged.
     */
    public static boolean setGoProInfo(String name, String ssid, String password, String mac, boolean forceScan) {
        goProSsid = ssid;
        goProPassword = password;
        goProMac = mac;
        command = COMMAND_SET_GO_PRO_INFO;
        boolean result = true;
        if (forceScan || (mScanDeviceList.size() == 0) || (mDevice != DEVICE_ESP32))  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }

    /**
     * Unlike the other ESP32 requests, this reuses any kept scan result whatever mDevice says and
     * has no forceScan; it scans only when the list is empty.
     */
    public static boolean requestGoProTest(boolean startCapture) {
        //device connect will call startCapture or stopCapture
        if (startCapture) {
            command = COMMAND_GO_PRO_REQUEST_START_CAPTURE;
        } else {
            command = COMMAND_GO_PRO_REQUEST_STOP_CAPTURE;
        }
        boolean result = true;
        if (mScanDeviceList.size() > 0) {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        } else {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        }
        return result;
    }

    /**
     * Never scans: with no kept result it reports STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND and returns
     * false, and command is set only on the path that queues a device.
     */
    public static boolean requestWifiTest() {
        if (mScanDeviceList.size() > 0) {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            command = COMMAND_MQTT_REQUEST_CONNECT;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
            return true;
        } else {
            sendStatusIntent(STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND);
            return false;
        }
    }

    /**
     * Saves the credentials with commit(), which writes them synchronously, then keeps them in the
     * static fields that the ESP32 callback sends as SSID first and password second.
     */
    public static boolean setMqttInfo(String ssid, String password, boolean forceScan) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(StatusActivity.getAppContext());
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        editor.putString(KEY_SSID, ssid);
        editor.putString(KEY_PASSWORD, password);
        editor.commit();

        mqttSsid = ssid;
        mqttPassword = password;
        command = COMMAND_SET_MQTT_INFO;
        boolean result = true;
        if (forceScan || (mScanDeviceList.size() == 0) || (mDevice != DEVICE_ESP32))  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }


    /**
     * Marks the hole-state update as queued and broadcasts that before connecting; the
     * UPDATE_STATE_COMPLETE broadcast comes from onCharacteristicWrite. There is no forceScan, so
     * a scan runs only when no ESP32 results are kept.
     */
    public static boolean setHoleState(byte state) {
        holeState = state;
        command = COMMAND_SET_HOLE_STATE;
        updateHoleState = UPDATE_STATE_Q;   //ready for read
        sendUpdateHoleStateIntent();
        boolean result = true;
        if ((mScanDeviceList.size() == 0) || (mDevice != DEVICE_ESP32))  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                @Override
                public int compare(final BtDevice o1, final BtDevice o2) {
                    return (o2.rssi.compareTo(o1.rssi));
                }
            });
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = mScanDeviceList.get(0).device;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }

    /**
     * Queues a blob for paged transfer. It reconnects to pairedDevice when an earlier best-RSSI
     * scan chose one and otherwise scans. The array is stored by reference and read page by page
     * while the transfer runs.
     */
    public static boolean txBlob(byte[] blob, byte blobId) {
        command = COMMAND_TX_BLOB;
        txBlobState = UPDATE_STATE_Q;   //ready for read
        txBlob = blob;
        txBlobId = blobId;
        sendTxBlobIntent();
        boolean result = true;
        if (pairedDevice == null)  {
            result = startScan(DEVICE_ESP32, ESP32_SCAN_TIME, true);
        } else {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.btDevice = pairedDevice;
            sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
            deviceConnectQ.clear();
            deviceConnectQ.add(deviceInfo);
        }
        return result;
    }


    /**
     * Starts a scan lasting scanTime milliseconds, or returns false without scanning when
     * Bluetooth is off or location permission is missing. Any running scan is stopped and any link
     * closed first, the result list is emptied, and stopScan is posted to a new Handler on the
     * calling thread's Looper, so the caller's thread needs one. connectBestRssi decides how
     * stopScan ends the scan.
     */
    public static boolean startScan(int device, Long scanTime, boolean connectBestRssi) {
        if (!hasPermissions()) {
            return false;
        }
        if(mScanning) {
            mBluetoothLeScanner.stopScan(mScanCallback);
            // The earlier scan's stop is still pending and would end this scan early.
            mHandler.removeCallbacks(stopScan);
            mScanning = false;
        }
        // Kept so later requests can tell whether the kept results are ESP32 devices.
        mDevice = device;
        String deviceName;
        if (mDevice == DEVICE_ESP32) {
            deviceName = "MyESP32";
        } else {
            deviceName = "GoPro";
        }

        // Closing any current link first resets mConnected and mConnecting, so the queue thread
        // can connect to whatever this scan selects.
        disconnectGattServer(mGatt);
        mConnectBestRssi = connectBestRssi;
        mScanDeviceList.clear();
        mScanDeviceFound = false;
        // The callback receives the list that stopScan will read, the mode, and the device name
        // that matches mDevice.
        mScanCallback = new BtScanCallbacks(mScanDeviceList, connectBestRssi, deviceName);
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        String str_service = "67e4f9d3-2d6b-483c-823d-5e8eeef92797";
        UUID service = UUID.fromString(str_service);
        ParcelUuid p = new ParcelUuid(UUID.fromString(str_service));
        ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(deviceName).build();

        // filters and settings are built but the scan runs unfiltered
        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        mBluetoothLeScanner.startScan(mScanCallback);
        mHandler = new Handler();
        mHandler.postDelayed(stopScan, scanTime);
        // mScanning is set only once the scan and its timed stop are in place; stopScan checks it
        // before touching the scanner.
        mScanning = true;
        sendStatusIntent(STATUS_SCANNING);
        log("Started scanning.");
        return true;
    }

    /**
     * Bluetooth is checked before location, so at most one request broadcast goes out per call,
     * and either failure makes the caller give up until the user retries.
     */
    private static boolean hasPermissions() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return false;
        } else if (!hasLocationPermissions()) {
            requestLocationPermission();
            return false;
        }
        return true;
    }

    private static void requestBluetoothEnable() {

        sendBtRequestIntent();
        log("Requested user enables Bluetooth. Try starting the scan again.");
    }

    /**
     * Check whether the required fine location permission is granted.
     */
    private static boolean hasLocationPermissions() {
        return StatusActivity.getAppContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    private static void requestLocationPermission() {
        sendLocationPermissionRequestIntent();
        log("Requested user enable Location. Try starting the scan again.");
    }


    /**
     * Ends a scan when its time is up, unless a new scan or onDestroy removed it first. In
     * best-RSSI mode it queues the strongest result and remembers it as pairedDevice; otherwise it
     * only reports, from mScanDeviceFound, whether the device was seen. With no result and a
     * command waiting, that command fails with COMMAND_ERROR.
     */
    static Runnable stopScan = new Runnable() {
        @Override
        public void run() {

            // If the adapter was switched off in the meantime, result handling is skipped but the
            // scan state below is still reset.
            if (mScanning && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mScanCallback);
                mScanCompleteTime = System.currentTimeMillis();
                if (mConnectBestRssi) {
                    if (!mScanDeviceList.isEmpty()) {
                        Collections.sort(mScanDeviceList, new Comparator<BtDevice>() {
                            @Override
                            public int compare(final BtDevice o1, final BtDevice o2) {
                                return (o2.rssi.compareTo(o1.rssi));
                            }
                        });

                        DeviceInfo deviceInfo = new DeviceInfo();
                        deviceInfo.btDevice = mScanDeviceList.get(0).device;
                        // pairedDevice keeps this choice for later txBlob calls, which then
                        // reconnect without scanning.
                        pairedDevice = mScanDeviceList.get(0).device;
                        deviceConnectQ.clear();
                        deviceConnectQ.add(deviceInfo);
                        sendStatusIntent(STATUS_SCAN_COMPLETE_DEVICE_FOUND);
                    } else {
                        sendStatusIntent(STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND);
                        if (command != COMMAND_NONE) {
                            // The error result carries the command that was waiting for this scan.
                            sendCommandIntent(COMMAND_ERROR);
                            command = COMMAND_NONE;
                        }
                    }
                } else {
                    if (!mScanDeviceFound) {
                        sendStatusIntent(STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND);
                        if (command != COMMAND_NONE) {
                            sendCommandIntent(COMMAND_ERROR);
                            command = COMMAND_NONE;
                        }
                    }
                    else {
                        // Without best-RSSI mode, a found device ends the command here with
                        // COMMAND_COMPLETE; nothing is queued or connected.
                        sendCommandIntent(COMMAND_COMPLETE);
                        sendStatusIntent(STATUS_DISCONNECTED);
                    }
                }
            }
            // Runs even when the adapter check failed, so mScanning is never left true once the
            // timeout fires.
            mScanCallback = null;
            mScanning = false;
            sendIntent();
            mHandler = null;
            log("Stopped scanning.");
        }
    };

    /**
     * Opens a GATT connection with autoConnect false, a direct attempt to this device. mConnecting
     * is set first so the queue thread starts no second connection while this one is pending, and
     * the callback class depends on the current command.
     */
    private void connectDevice(BluetoothDevice device, Byte state) {
        mConnecting = true;


        log("Connecting to " + device.getAddress());
        if (command == COMMAND_REQUEST_GO_PRO_INFO) {
            mGatt = device.connectGatt(this, false, new GattGoProClientCallback());
        } else {
            mGatt = device.connectGatt(this, false, new GattESP32ClientCallback());
        }
        sendStatusIntent(STATUS_CONNECTING);
    }


    public static void log(String message) {
        Log.d(TAG, message);
    }

    public void logError(String message) {
        log("Error: " + message);
    }

    /**
     * Resets all connection flags, broadcasts the new state and closes the client when there is
     * one. It runs on failures, on normal completion and from startScan. If a scan is still
     * running, STATUS_SCANNING is sent again after STATUS_DISCONNECTED so the last status
     * listeners see matches what is happening.
     */
    public static void disconnectGattServer(final BluetoothGatt gatt) {
        log("Closing Gatt connection");
        mConnected = false;
        mConnecting = false;
        mStayConnected = false;
        sendIntent();
        if (gatt != null) {
            gatt.close();
            gatt.disconnect();
        }
        sendStatusIntent(STATUS_DISCONNECTED);
        if (mScanning) {
            sendStatusIntent(STATUS_SCANNING);
        }
    }


    /**
     * Single consumer of deviceConnectQ. Every 500 ms it takes the next target, but only while no
     * link is open or pending, so queued targets wait for the current link to close. take() does
     * not block here because the queue was just seen non-empty and this is the only thread taking
     * from it.
     */
    class DeviceConnectQHandler extends Thread {
        private boolean stop = false;
        public DeviceConnectQHandler() { }
        public void run() {
            DeviceInfo deviceInfo;
            long loopTime;
            while (!stop) {
                if (isInterrupted() || destroy) {
                    break;
                }
                loopTime = System.currentTimeMillis();

                try {
                    if ((!deviceConnectQ.isEmpty()) && (!mConnected) && (!mConnecting)) {
                        deviceInfo = deviceConnectQ.take();
                        if (deviceInfo != null) {
                            connectDevice(deviceInfo.btDevice, deviceInfo.state);
                        }
                    }
                    sleep(500);
                } catch (InterruptedException e) {
                    stop = true;
                } catch (Exception e) {
                }
            }
        }
    }



    /**
     * Reads three characteristics from a DEVICE_GOPRO peripheral in a fixed order, name then SSID
     * then password, and reports them in one COMMAND_COMPLETE result. connectDevice uses it only
     * when command is COMMAND_REQUEST_GO_PRO_INFO.
     */
    private class GattGoProClientCallback extends BluetoothGattCallback {
        /**
         * Characteristic UUIDs matched by equality against every characteristic the peripheral
         * exposes, in any of its services.
         */
        private String CHARACTERISTIC_NAME_STRING = "00002a00-0000-1000-8000-00805f9b34fb";
        private UUID CHARACTERISTIC_NAME_UUID = UUID.fromString(CHARACTERISTIC_NAME_STRING);
        private String CHARACTERISTIC_SSID_STRING = "b5f90002-aa8d-11e3-9046-0002a5d5c51b";
        private UUID CHARACTERISTIC_SSID_UUID = UUID.fromString(CHARACTERISTIC_SSID_STRING);
        private String CHARACTERISTIC_PASSWORD_STRING = "b5f90003-aa8d-11e3-9046-0002a5d5c51b";
        private UUID CHARACTERISTIC_PASSWORD_UUID = UUID.fromString(CHARACTERISTIC_PASSWORD_STRING);

        BluetoothGattCharacteristic characteristicName;
        BluetoothGattCharacteristic characteristicSsid;
        BluetoothGattCharacteristic characteristicPassword;
        String ssid = "";
        String password = "";
        String name = "";

        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
        Integer counter = 0;
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            log("onConnectionStateChange newState: " + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    log("Connected to device " + gatt.getDevice().getAddress());
                    mConnected = true;
                    mConnecting = false;
                    characteristicSsid = null;
                    characteristicPassword = null;
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    log("Disconnected from device");
                    disconnectGattServer(gatt);
                }
            } else {
                logError("Connection not GATT success status " + status);
                disconnectGattServer(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Stored here too so disconnectDevice and a new scan close this client.
            BlueToothService.mGatt = gatt;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("Device service discovery unsuccessful, status " + status);
                disconnectGattServer(gatt);
                return;
            }
            // Cleared before the search so objects from an earlier connection are never reused.
            characteristicName = null;
            characteristicSsid = null;
            characteristicPassword = null;
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service : serviceList) {
                List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristicList) {
                    if (characteristic.getUuid().equals(CHARACTERISTIC_NAME_UUID)) {
                        characteristicName = characteristic;
                    }
                    if (characteristic.getUuid().equals(CHARACTERISTIC_SSID_UUID)) {
                        characteristicSsid = characteristic;
                    }
                    if (characteristic.getUuid().equals(CHARACTERISTIC_PASSWORD_UUID)) {
                        characteristicPassword = characteristic;
                    }
                }
            }
            // All three are required, since the read chain below visits each one in turn.
            if (characteristicName == null || characteristicSsid == null || characteristicPassword == null) {
                logError("Unable to find All characteristics");
                disconnectGattServer(gatt);
                return;
            }

            // Starts the chain; onCharacteristicRead issues each next read only after the previous
            // one completes, because Android's GATT client runs one request at a time.
            gatt.readCharacteristic(characteristicName);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(CHARACTERISTIC_NAME_UUID)) {
                    // Each value is decoded as a string starting at offset 0.
                    name = characteristic.getStringValue(0);
                    gatt.readCharacteristic(characteristicSsid);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_SSID_UUID)) {
                    ssid = characteristic.getStringValue(0);
                    gatt.readCharacteristic(characteristicPassword);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_PASSWORD_UUID)) {
                    password = characteristic.getStringValue(0);
                    // Disconnecting before the result means the STATUS_DISCONNECTED broadcast
                    // still carries COMMAND_REQUEST_GO_PRO_INFO; sendCommandIntent then resets
                    // command.
                    disconnectGattServer(gatt);
                    sendCommandIntent(COMMAND_COMPLETE, ssid, password, name);
                }
            } else {
                // A failed read abandons the chain: STATUS_READ_ERROR is sent and the link closed,
                // with no command result.
                logError("Characteristic read unsuccessful, status: " + status);
                sendStatusIntent(STATUS_READ_ERROR);
                disconnectGattServer(gatt);
            }
        }

    }//GattGoProClientCallback





    /**
     * Drives every ESP32 command. After discovery it issues the first write for the current
     * command, and each write acknowledgement in onCharacteristicWrite either starts the next
     * write of that command's chain or closes the link and reports the result; state notifications
     * arrive in onCharacteristicChanged.
     */
    private class GattESP32ClientCallback extends BluetoothGattCallback {

        /**
         * UUID constants matched against the characteristics returned by
         * BlueToothUtils.findCharacteristics.
         */
        public String SERVICE_STRING = "67e4f9d3-2d6b-483c-823d-5e8eeef92797";
        public UUID SERVICE_UUID = UUID.fromString(SERVICE_STRING);
        public String SERVICE_GOPRO_STRING = "63987540-05b9-43ac-a2d4-f53c5814311a";
        public UUID SERVICE_GOPRO_UUID = UUID.fromString(SERVICE_GOPRO_STRING);

        public String CHARACTERISTIC_ESP32_MQTT_SSID_STRING = "b88cd0c9-460a-4ffa-809a-db6120dd0352";
        public UUID CHARACTERISTIC_ESP32_MQTT_SSID_UUID = UUID.fromString(CHARACTERISTIC_ESP32_MQTT_SSID_STRING);
        public String CHARACTERISTIC_ESP32_MQTT_PASSWORD_STRING = "66e8087c-237a-4ec0-b3e3-519a0face250";
        public UUID CHARACTERISTIC_ESP32_MQTT_PASSWORD_UUID = UUID.fromString(CHARACTERISTIC_ESP32_MQTT_PASSWORD_STRING);
        public String CHARACTERISTIC_ESP32_STATE_STRING = "44c48b5f-6850-4fb8-b871-881e4be97dcd";
        public UUID CHARACTERISTIC_ESP32_STATE_UUID = UUID.fromString(CHARACTERISTIC_ESP32_STATE_STRING);
        public String CHARACTERISTIC_ESP32_TX_BLOB_STRING = "37d23fbf-a5f6-41a3-b556-325b02c58129";
        public UUID CHARACTERISTIC_ESP32_TX_BLOB_UUID = UUID.fromString(CHARACTERISTIC_ESP32_TX_BLOB_STRING);
        public String CHARACTERISTIC_ESP32_HOLE_STATE_STRING = "82bec3a8-b3d0-49b5-b92e-12e21839def9";
        public UUID CHARACTERISTIC_ESP32_HOLE_STATE_UUID = UUID.fromString(CHARACTERISTIC_ESP32_HOLE_STATE_STRING);

        public String CHARACTERISTIC_ESP32_GOPRO_SSID_STRING = "58dff1de-4edc-11e8-9c2d-fa7ae01bbebc";
        public UUID CHARACTERISTIC_ESP32_GOPRO_SSID_UUID = UUID.fromString(CHARACTERISTIC_ESP32_GOPRO_SSID_STRING);
        public String CHARACTERISTIC_ESP32_GOPRO_PASSWORD = "58dff490-4edc-11e8-9c2d-fa7ae01bbebc";
        public UUID CHARACTERISTIC_ESP32_GOPRO_PASSWORD_UUID = UUID.fromString(CHARACTERISTIC_ESP32_GOPRO_PASSWORD);
        public String CHARACTERISTIC_ESP32_GOPRO_MAC = "58dff5da-4edc-11e8-9c2d-fa7ae01bbebc";
        public UUID CHARACTERISTIC_ESP32_GOPRO_MAC_UUID = UUID.fromString(CHARACTERISTIC_ESP32_GOPRO_MAC);


        /**
         * References to the discovered characteristics. Each connection resets them to null and
         * discovery sets only those it finds, so null means the peripheral did not offer that
         * characteristic on this link.
         */
        BluetoothGattCharacteristic characteristicEsp32MqttDataAvailible;
        BluetoothGattCharacteristic characteristicEsp32MqttData;
        BluetoothGattCharacteristic characteristicEsp32MqttSsid;
        BluetoothGattCharacteristic characteristicEsp32MqttPassword;
        BluetoothGattCharacteristic characteristicEsp32HoleState;
        BluetoothGattCharacteristic characteristicEsp32State;
        BluetoothGattCharacteristic characteristicEsp32TxBlob;
        /**
         * Page count of the blob being sent, recomputed on every page write and compared with
         * txBlobPageNo when a page is acknowledged.
         */
        byte numTxBlobPages;

        BluetoothGattCharacteristic characteristicEsp32GoProSsid;
        BluetoothGattCharacteristic characteristicEsp32GoProPassword;
        BluetoothGattCharacteristic characteristicEsp32GoProMac;


        GattESP32ClientCallback() {
            super();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            log("onConnectionStateChange newState: " + newState);

            // Only GATT_SUCCESS together with STATE_CONNECTED starts discovery; any other status,
            // or a disconnect, goes through disconnectGattServer so the queue thread can connect
            // again.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    log("Connected to device " + gatt.getDevice().getAddress());
                    mConnected = true;
                    mConnecting = false;
                    characteristicEsp32MqttDataAvailible = null;
                    characteristicEsp32MqttData = null;
                    characteristicEsp32MqttSsid = null;
                    characteristicEsp32MqttPassword = null;
                    characteristicEsp32HoleState = null;
                    characteristicEsp32State = null;
                    characteristicEsp32TxBlob = null;

                    characteristicEsp32GoProSsid = null;
                    characteristicEsp32GoProPassword = null;
                    characteristicEsp32GoProMac = null;


                    // The state broadcast goes out before discovery so listeners see the connected
                    // value; STATUS_CONNECTED follows once discovery has been requested.
                    sendIntent();
                    gatt.discoverServices();
                    sendStatusIntent(STATUS_CONNECTED);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    log("Disconnected from device");
                    disconnectGattServer(gatt);
                }
            } else {
                logError("Connection not GATT success status " + status);
                disconnectGattServer(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            BlueToothService.mGatt = gatt;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log("Device service discovery unsuccessful, status " + status);
                disconnectGattServer(gatt);
                return;
            }

            // An empty result closes the link; otherwise each returned characteristic is matched
            // by UUID below.
            List<BluetoothGattCharacteristic> matchingCharacteristics = BlueToothUtils.findCharacteristics(gatt);
            if(matchingCharacteristics.isEmpty()) {
                logError("Unable to find characteristics.");
                disconnectGattServer(gatt);
                return;
            }
            for (BluetoothGattCharacteristic characteristic : matchingCharacteristics) {

                // WRITE_TYPE_DEFAULT requests acknowledged writes, and onCharacteristicWrite
                // relies on those acknowledgements to advance every chain.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_TX_BLOB_UUID)) {
                    characteristicEsp32TxBlob = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_HOLE_STATE_UUID)) {
                    characteristicEsp32HoleState = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_MQTT_SSID_UUID)) {
                    characteristicEsp32MqttSsid = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_MQTT_PASSWORD_UUID)) {
                    characteristicEsp32MqttPassword = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_STATE_UUID)) {
                    characteristicEsp32State = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    // Notifications are enabled on the local side for the state characteristic so
                    // its changes reach onCharacteristicChanged.
                    gatt.setCharacteristicNotification(characteristic, true);
                }

                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_SSID_UUID)) {
                    characteristicEsp32GoProSsid = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_PASSWORD_UUID)) {
                    characteristicEsp32GoProPassword = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_MAC_UUID)) {
                    characteristicEsp32GoProMac = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            }

            // Reset on each discovery; only the two branches below that set it keep the link open
            // after their state write.
            mStayConnected = false;
            boolean bResult = false;

            // Exactly one branch runs for the current command, and each sends one write. A branch
            // whose characteristic is missing or whose write is refused leaves bResult false and
            // closes the link without a command result.
            if (command == COMMAND_SET_GO_PRO_INFO) {
                if (characteristicEsp32GoProSsid != null) {
                    // First of three writes: the password follows once this one is acknowledged,
                    // then the parsed MAC.
                    characteristicEsp32GoProSsid.setValue(goProSsid);
                    bResult = gatt.writeCharacteristic(characteristicEsp32GoProSsid);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_CONNECT_BEST_RSSI_ESP_DEVICE) {
                if (characteristicEsp32State != null) {
                    // A single byte written to the state characteristic; mStayConnected keeps the
                    // link open after the acknowledgement.
                    byte[] connectAt = {((byte) (0x08))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                    mStayConnected = true;
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_REQUEST_DOWNLOADS) {
                if (characteristicEsp32State != null) {
                    byte[] connectAt = {((byte) (0x10))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                    mStayConnected = true;
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_SET_MQTT_INFO) {
                if (characteristicEsp32MqttSsid != null) {
                    // SSID first; its acknowledgement triggers the password write in
                    // onCharacteristicWrite.
                    characteristicEsp32MqttSsid.setValue(mqttSsid);
                    bResult = gatt.writeCharacteristic(characteristicEsp32MqttSsid);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_SET_HOLE_STATE) {
                if (characteristicEsp32HoleState != null) {
                    // The hole state goes out as one byte; its acknowledgement marks
                    // updateHoleState complete.
                    byte[] data = new byte[1];
                    data[0] = holeState;
                    characteristicEsp32HoleState.setValue(data);
                    bResult = gatt.writeCharacteristic(characteristicEsp32HoleState);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_GO_PRO_REQUEST_START_CAPTURE) {
                if (characteristicEsp32State != null) {
                    byte[] connectAt = {((byte) (0x01))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_GO_PRO_REQUEST_STOP_CAPTURE) {
                if (characteristicEsp32State != null) {
                    byte[] connectAt = {((byte) (0x02))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            } else if (command == COMMAND_MQTT_REQUEST_CONNECT) {
                if (characteristicEsp32State != null) {
                    byte[] connectAt = {((byte) (0x04))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            }
            else if (command == COMMAND_TX_BLOB) {
                if (characteristicEsp32TxBlob != null) {
                    // Pages are numbered from 1; each acknowledgement in onCharacteristicWrite
                    // sends the next one.
                    txBlobPageNo = 1;
                    bResult = writeTxBlobPage(gatt);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            }
            else if (command == COMMAND_REQUEST_ESP_STATE) {
                if (characteristicEsp32State != null) {
                    // Same byte as the best-RSSI branch, but mStayConnected stays false, so after
                    // the acknowledgement the link stays open only until the state notification
                    // arrives.
                    byte[] connectAt = {((byte) (0x08))};
                    characteristicEsp32State.setValue(connectAt);
                    bResult = gatt.writeCharacteristic(characteristicEsp32State);
                }
                if (!bResult) {
                    disconnectGattServer(gatt);
                }
            }

        }//onServicesDiscovered

        /**
         * Writes page txBlobPageNo (from 1) of the blob. Each write carries a 3-byte header (blob id,
         * page number, page count) followed by at most 17 payload bytes, so one write is at most 20
         * bytes.
         */
        private boolean writeTxBlobPage(BluetoothGatt gatt) {
            final int TX_BLOB_PAGE_LENGTH = 17;
            final int TX_BLOB_HEADER_LENGTH = 3;
            // Recomputed for every page from the blob length: 40 bytes gives 40/17+1 = 3 pages at
            // offsets 0, 17 and 34, the last carrying 6 payload bytes in a 9-byte write; 34 bytes
            // also gives 3 pages, the third holding only the header.
            numTxBlobPages = (byte)((txBlob.length/TX_BLOB_PAGE_LENGTH) + 1);
            int offset = (txBlobPageNo - 1) * TX_BLOB_PAGE_LENGTH;
            // Each page holds the next 17 bytes; the last page holds what is left, and an
            // empty one just the 3-byte header.
            int pageLength = Math.min(txBlob.length - offset, TX_BLOB_PAGE_LENGTH);
            byte[] data = new byte[pageLength + TX_BLOB_HEADER_LENGTH];  //id, pageNo, numPages
            data[0] = txBlobId;
            data[1] = txBlobPageNo;
            data[2] = numTxBlobPages;
            // The payload starts after the header, so data[3..] holds
            // txBlob[offset..offset+pageLength-1].
            System.arraycopy(txBlob, offset, data, TX_BLOB_HEADER_LENGTH, pageLength);
            characteristicEsp32TxBlob.setValue(data);
            return gatt.writeCharacteristic(characteristicEsp32TxBlob);
        }

        /**
         * Advances the chain that the acknowledged characteristic belongs to; several chains close
         * the link before sending their result so the disconnect status still names the command.
         * Any non-success status closes the link without a command result.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_STATE_UUID)) {
                    // The link stays open for the commands that set mStayConnected and for
                    // COMMAND_REQUEST_ESP_STATE, which still waits for the state notification.
                    if ((!mStayConnected) && (command != COMMAND_REQUEST_ESP_STATE)) {
                        disconnectGattServer(gatt);
                    }
                    // COMMAND_REQUEST_DOWNLOADS keeps its command after this write; every other
                    // state command completes here.
                    if (command != COMMAND_REQUEST_DOWNLOADS) {
                        sendCommandIntent(COMMAND_COMPLETE);
                    }
                }

                // Second step of the MQTT chain: the password write starts only after the SSID
                // write is acknowledged.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_MQTT_SSID_UUID)) {
                    boolean bResult = false;
                    if (characteristicEsp32MqttPassword != null) {
                        characteristicEsp32MqttPassword.setValue(mqttPassword);
                        bResult = gatt.writeCharacteristic(characteristicEsp32MqttPassword);
                    }
                    if (!bResult) {
                        disconnectGattServer(gatt);
                    }
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_MQTT_PASSWORD_UUID)) {
                    // Last step of the MQTT chain.
                    disconnectGattServer(gatt);
                    if (command == COMMAND_SET_MQTT_INFO) {
                        sendCommandIntent(COMMAND_COMPLETE);
                    }
                }
                // Second step of the set-info chain: the password write starts only after the SSID
                // write is acknowledged.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_SSID_UUID)) {
                    boolean bResult = false;
                    if (characteristicEsp32GoProPassword != null) {
                        characteristicEsp32GoProPassword.setValue(goProPassword);
                        bResult = gatt.writeCharacteristic(characteristicEsp32GoProPassword);
                    }
                    if (!bResult) {
                        disconnectGattServer(gatt);
                    }
                }
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_PASSWORD_UUID)) {
                    boolean bResult = false;
                    if (characteristicEsp32GoProMac != null) {
                        // Parses goProMac as colon-separated hex, so "0A:1B:2C:3D:4E:5F" gives
                        // bytes 0x0A, 0x1B, 0x2C, 0x3D, 0x4E and 0x5F, while "0A:1B" fills two
                        // bytes and leaves four at 0 because reading strArray[2] throws; the value
                        // written is six bytes in every case.
                        String[] strArray = goProMac.split(":");

                        byte[] byteArray = new byte[6];
                        // parse up to six hex octets; stop at the first missing or malformed one
                        for (int i = 0; i < 6; i++) {
                            try {
                                byteArray[i] = (byte) Integer.parseInt(strArray[i], 16);
                            } catch (Exception ignore) {
                                break;
                            }
                        }
                        characteristicEsp32GoProMac.setValue(byteArray);
                        bResult = gatt.writeCharacteristic(characteristicEsp32GoProMac);
                    }
                    if (!bResult) {
                        disconnectGattServer(gatt);
                    }
                }
                // Last step of the set-info chain: the link closes and the command completes.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_GOPRO_MAC_UUID)) {
                    disconnectGattServer(gatt);
                    sendCommandIntent(COMMAND_COMPLETE);
                }
                // Each acknowledged TX-blob page starts the next one; the last page completes the
                // blob.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_TX_BLOB_UUID)) {
                    // With 3 pages, the acknowledgements of pages 1 and 2 send pages 2 and 3, and
                    // the acknowledgement of page 3 ends the transfer.
                    if (txBlobPageNo < numTxBlobPages) {
                        txBlobPageNo++;
                        txBlobState = UPDATE_STATE_TX;
                        if (!writeTxBlobPage(gatt)) {
                            disconnectGattServer(gatt);
                        }
                    } else {
                        disconnectGattServer(gatt);
                        txBlobState = UPDATE_STATE_COMPLETE;
                        sendTxBlobIntent();
                        sendCommandIntent(COMMAND_COMPLETE);
                    }
                }
                // The hole-state write is a single step, so its acknowledgement closes the link
                // and reports completion both as a hole-state broadcast and as a command result.
                if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_HOLE_STATE_UUID)) {
                    disconnectGattServer(gatt);
                    updateHoleState = UPDATE_STATE_COMPLETE;
                    sendUpdateHoleStateIntent();
                    sendCommandIntent(COMMAND_COMPLETE);
                }
            } else {
                logError("Characteristic write unsuccessful, status: " + status);
                disconnectGattServer(gatt);
            }
        }

        /**
         * The ESP32 flow issues no reads, so read results are ignored.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        @Override
        // this gets called when subscribed to a notify or indicate characteristic
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            log("Characteristic changed, " + characteristic.getUuid().toString());
            // Decodes a state notification field by field in this order: flags byte, counter,
            // latitude, longitude, accuracy byte, date/time, files-to-download byte,
            // files-downloaded byte, then broadcasts them. The link closes afterwards unless
            // mStayConnected is set.
            if (characteristic.getUuid().equals(CHARACTERISTIC_ESP32_STATE_UUID)) {
                byte flags;
                int counter;
                float latitude;
                float longitude;
                int gpsAccuracy;
                int gpsDateTime;
                byte numSdFilesToDownload;
                byte numSdFilesDownloaded;
                InputStream in = new ByteArrayInputStream(characteristic.getValue());
                LEDataInputStream din = new LEDataInputStream(in);

                try {
                    flags = din.readByte();
                    counter = din.readInt();
                    latitude = din.readFloat();
                    longitude = din.readFloat();
                    // accuracy is sent as a single unsigned byte
                    gpsAccuracy = din.readByte() & 0x000000ff;
                    gpsDateTime = din.readInt();
                    numSdFilesToDownload = din.readByte();
                    numSdFilesDownloaded = din.readByte();
                    din.close();

                    sendEsp32StateIntent(flags, counter, latitude, longitude, gpsAccuracy, gpsDateTime, numSdFilesToDownload, numSdFilesDownloaded);
                    if (!mStayConnected) {
                        disconnectGattServer(gatt);
                    }
                } catch(IOException ex) {
                    Log.e(TAG, "deserialise", ex);
                }

            } else {
                // Any other notified characteristic ends the connection.
                logError("Unhandled Characteristic read");
                disconnectGattServer(gatt);
            }
        }//onCharacteristicChanged
    }//GattESP32ClientCallback

}
