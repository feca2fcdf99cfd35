/*
 * Looks up the BSSID of a Wi-Fi network by SSID with a one-shot scan and reports the outcome by
 * broadcast. requestSsidMac stores the SSID, turns Wi-Fi on if needed, registers a static receiver
 * on StatusActivity's context and starts a scan. The receiver unregisters itself, searches the
 * results and calls sendCommandIntent, which broadcasts on BROADCAST_ACTION and resets command.
 * All state is static, so only one lookup can be in flight.
 */
package com.example.gideonk.installapp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class WiFiService extends Service {

    private static final String TAG = "WiFiService";

    public static final String BROADCAST_ACTION= "com.wifiService";

    /**
     * Set in requestSsidMac before the receiver is registered, which the receiver relies on.
     */
    static WifiManager mWifi;

    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_REQUEST_SSID_MAC = 1;

    /**
     * Set only when a scan actually started, and reset to COMMAND_NONE after every broadcast.
     */
    private static Integer command = COMMAND_NONE;
    public static String mSsid;

    public WiFiService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context c, Intent intent) {
            Log.d("WifScanner", "onReceive");

            List<ScanResult> scanResults = mWifi.getScanResults();

            int size = scanResults.size();
            boolean mFound = false;
            String mac = "";

            // Unregistering first makes the receiver one-shot, so later scan results do not
            // re-enter it.
            StatusActivity.getAppContext().unregisterReceiver(broadcastReceiver);

            try {
                // Searches from the last result backwards and stops at the first match, so among
                // several networks with the same SSID, the highest-indexed one wins. Any exception
                // ends the search with whatever was found so far.
                while(size>0 && !mFound)
                {
                    size--;
                    if (scanResults.get(size).SSID.equals(mSsid)) {
                        mac = scanResults.get(size).BSSID;
                        mFound = true;
                    }
                }
            } catch (Exception e) {
                Log.w("WifScanner", "Exception: " + e);
            }

            sendCommandIntent(mFound, mac);
        }};

    public static boolean requestSsidMac(String ssid) {

        mSsid = ssid;

        mWifi = (WifiManager) StatusActivity.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifi.isWifiEnabled()) {
            mWifi.setWifiEnabled(true);
        }

        StatusActivity.getAppContext().registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        boolean mGot = mWifi.startScan();

        // On failure no broadcast is sent; only the false return tells the caller.
        if(!mGot){      // error scanning
            StatusActivity.getAppContext().unregisterReceiver(broadcastReceiver);
        }
        else {
            command = COMMAND_REQUEST_SSID_MAC;
        }
        return mGot;
    }


    private static void sendCommandIntent(boolean status){
        sendCommandIntent(status, "");
    }

    private static void sendCommandIntent(boolean status, String mac){
        Intent msgIntent = new Intent(BROADCAST_ACTION);
        msgIntent.putExtra("id", Id.WIFI_COMMAND_INTENT);
        msgIntent.putExtra("command", command);
        msgIntent.putExtra("success", status);

        // ssid and mac are added only for a successful SSID lookup.
        if(status && command.equals(COMMAND_REQUEST_SSID_MAC)) {
            msgIntent.putExtra("ssid", mSsid);
            msgIntent.putExtra("mac", mac);
        }
        command = COMMAND_NONE;

        StatusActivity.getAppContext().sendBroadcast(msgIntent);
    }
}
