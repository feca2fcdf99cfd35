/*
 * Lets the user view and send the MQTT SSID and password held by BlueToothService, and reports
 * Bluetooth progress in a status line. onResume fills the two fields from BlueToothService's
 * static values and registers one receiver for both BlueToothService and WiFiService broadcasts;
 * onPause unregisters it. The Set button passes the field text to BlueToothService.setMqttInfo,
 * and the receiver shows success when a completed reply to that command arrives, or an "ESP:" text
 * for each scan or connection status. The bottom navigation opens the status or GoPro screen and
 * treats the wifi item as the current screen.
 */
package com.example.gideonk.installapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "wifiActivity";
    public  static final String BROADCAST_ACTION = "com.wifiActivity";


    /**
     * Static view references are reassigned by initializeUI in every onCreate, so they point at
     * the newest instance's views.
     */
    private static Button buttonWifiSet;
    private static EditText  editTextSsid;
    private static EditText  editTextPassword;
    private static TextView  textViewWifiStatus;

    public String ssid = "";
    public String password = "";


    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_status:
                    startActivity(new Intent(SettingActivity.this, StatusActivity.class));
                    return true;

                case R.id.navigation_wifi:

                    // This is the current screen, so nothing is started; returning true shows the
                    // item as selected.
                    return true;

                case R.id.navigation_gopro:
                    startActivity(new Intent(SettingActivity.this, GoProActivity.class));
                    return true;
            }
            // Unknown items return false, which leaves the selection unchanged.
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initializeUI();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume; the one call removes the receiver from both
        // filters.
        unregisterReceiver(broadcastReceiver);

    }


    @Override
    protected void onResume() {
        super.onResume();

        settingsReload();

        // Fields are refilled on every resume, so text typed but not sent is replaced by
        // BlueToothService's current values.
        updateUI();

        // The same receiver is registered under two actions; both reach onReceive and are told
        // apart by the id extra.
        registerReceiver(broadcastReceiver, new IntentFilter(BlueToothService.BROADCAST_ACTION));

        registerReceiver(broadcastReceiver, new IntentFilter(WiFiService.BROADCAST_ACTION));


    }

    private void settingsReload() {

    }


    // -------------------------------------------------------------------------------------------------
    // initializeUI: InitializeUI
    //
    // -------------------------------------------------------------------------------------------------
    private void initializeUI() {
        editTextSsid = findViewById(R.id.editTextWiFiSsid);
        editTextPassword = findViewById(R.id.editTextWiFiPassword);
        buttonWifiSet = findViewById(R.id.buttonWiFiSet);
        textViewWifiStatus = findViewById(R.id.textViewWiFiStatus);

        buttonWifiSet.setOnClickListener(this);
        // Clears the status line so it only shows broadcasts received after creation.
        textViewWifiStatus.setText("");
    }


    private void updateUI() {

        // Read only on resume; values changed in BlueToothService while this screen is open appear
        // on the next resume.
        editTextSsid.setText(BlueToothService.mqttSsid);
        editTextPassword.setText(BlueToothService.mqttPassword);



    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonWiFiSet) {
            // Hands the entered values to BlueToothService; success is shown later, when a reply
            // with the command id arrives.
            BlueToothService.setMqttInfo(editTextSsid.getText().toString(), editTextPassword.getText().toString(),false);
        }
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // An intent without an id extra gets -1 here.
            Integer id = intent.getIntExtra("id", -1);

            if (id == Id.BLUETOOTH_COMMAND_INTENT) {
                int command = intent.getIntExtra("command", -1);
                // A missing status defaults to COMMAND_ERROR, so a reply without a status never
                // shows success.
                int error  = intent.getIntExtra("status", BlueToothService.COMMAND_ERROR);
                // Only a completed reply to the MQTT info command is reported as success.
                if ((command == BlueToothService.COMMAND_SET_MQTT_INFO) &&
                        (error == BlueToothService.COMMAND_COMPLETE)) {
                    // Only success changes the text; a failed reply leaves the previous status in
                    // place.
                    textViewWifiStatus.setText(
                            getResources().getString(R.string.success)
                    );
                }
            }

            if (id == Id.BLUETOOTH_STATUS_INTENT) {
                int command = intent.getIntExtra("command", -1);
                // A missing status defaults to 1, which shows text only if one of the case
                // constants equals 1.
                int status  = intent.getIntExtra("status", 1);
                // Scan and connection statuses map to ESP status texts; other values leave the text
                // unchanged.
                switch (status) {
                    case BlueToothService.STATUS_SCANNING:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.scanning));
                        break;
                    case BlueToothService.STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.noDevicesFound));
                        break;
                    case BlueToothService.STATUS_SCAN_COMPLETE_DEVICE_FOUND:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.devicesFound));
                        break;
                    case BlueToothService.STATUS_CONNECTING:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.connecting));
                        break;
                    case BlueToothService.STATUS_CONNECTED:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.connected));
                        break;



                    case BlueToothService.STATUS_DISCONNECTED:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.disconnected));
                        break;
                    case BlueToothService.STATUS_READ_ERROR:
                        textViewWifiStatus.setText("ESP:"+getResources().getString(R.string.readError));
                        break;
                }
            }
        }
    };



}
