/*
 * Shows a status screen for a Bluetooth-linked ESP32 unit and an MQTT link, and drives three
 * background services. onCreate starts MqttMessageService, MsgService and BlueToothService, and
 * onDestroy stops them. While the screen is resumed, one broadcast receiver listens on the three
 * services' actions. It dispatches on the integer "id" extra, copies that message's extras into
 * fields and redraws through updateUI. onResume first seeds those fields by polling static getters
 * on the services, and onPause unregisters the receiver and disconnects the device. The views and
 * the application context are kept in static fields, and WiFiService reads that context through
 * getAppContext.
 */
package com.example.gideonk.installapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class StatusActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String BROADCAST_ACTION= "com.statusActivity";
    private static final String TAG = "StatusActivity";

    /**
     * Filled by initializeUI from onCreate; updateUI dereferences all of these, so it must not run
     * before initializeUI.
     */
    private static Button buttonMqtt;
    private static Button buttonBT;
    private static Button buttonESP32Gps;
    private static Button buttonESP32Mqtt;
    private static Button buttonESP32Pumping;
    private static Button buttonESP32MqttWifi;
    private static Button buttonESP32GoProWifi;
    private static Button buttonESP32Map;

    private static TextView textViewESP32Counter;
    private static TextView textViewESP32Latitude;
    private static TextView textViewESP32Longitude;
    private static TextView textViewESP32Accuracy;
    private static TextView textViewESP32DateTime;
    private static TextView textViewESP32NoMsg;

    /**
     * Set in onCreate and handed out by getAppContext; it stays null until the activity has been
     * created once.
     */
    private static Context context;

    // Msg stream data
    private Integer rx = 0;
    /**
     * rx and tx come from MsgService.rx/tx in onResume, and q from MsgService.getTxMsgQSize. Each
     * message-service broadcast then replaces them, with -1 for a missing extra.
     */
    private Integer q = 0;
    private Integer tx = 0;

    /**
     * Bit field decoded in updateUI: 0x01 GPS, 0x04 pumping, 0x08 ESP32 MQTT, 0x20 MQTT Wi-Fi,
     * 0x40 GoPro Wi-Fi buttons. For example, 0x05 turns GPS and pumping green and the rest red.
     */
    private Byte esp32Flags = 0;
    private Integer esp32Counter = 0;
    private Float esp32Latitude = 0.0f;
    private Float esp32Longitude = 0.0f;
    private Integer esp32Accuracy = 0;
    private Byte esp32NoMsg = 0;
    private Byte esp32SdFileCount = 0;

    /**
     * Seconds since the epoch as sent by the ESP32; updateUI scales it to milliseconds.
     */
    private Integer esp32GpsDateTime = 0;

    // Status
    private Integer bluetoothState = 0;
    /**
     * Read by updateUI: 1 shows the cloud button yellow, 2 green, any other value red.
     */
    private Integer mqttState = 0;
    private Integer esp32GpsState = 0;
    private Integer esp32MqttState = 0;
    /**
     * Incremented on each COMMAND_DEVICE_DOWNLOADED broadcast for COMMAND_REQUEST_DOWNLOADS.
     */
    private Integer noDevicesDownload = 0;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The status item returns true with no action because this screen is already shown. An
            // unknown item returns false, so the bar does not select it.
            switch (item.getItemId()) {
                case R.id.navigation_status:
                    return true;
                case R.id.navigation_wifi:
                    Intent intent = new Intent(StatusActivity.this, SettingActivity.class);
                    startActivity(intent);
                    return true;
                case R.id.navigation_gopro:
                    intent = new Intent(StatusActivity.this, GoProActivity.class);
                    startActivity(intent);
                    return true;
            }
            return false;
        }
    };
    /**
     * The branches are separate ifs and each redraws on its own. A message carries one "id", so
     * normally a single branch runs.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Integer id = intent.getIntExtra("id", -1);

            if(id == Id.MSG_SERVICE_INTENT){            // Messages with status updates
                rx = intent.getIntExtra("rx", -1);
                q = intent.getIntExtra("q", -1);
                tx = intent.getIntExtra("tx", -1);
                updateUI();
            }
            if(id == Id.BLUETOOTH_STATUS_INTENT){
                bluetoothState = intent.getIntExtra("status", -1);
                updateUI();
            }
            if(id == Id.BLUETOOTH_ESP32_STATUS_INTENT){
                // A missing flags extra gives -1, which has every bit set, so every ESP32
                // indicator would show green.
                esp32Flags = intent.getByteExtra("flags",(byte)-1);
                esp32Counter = intent.getIntExtra("counter", -1);
                esp32Latitude = intent.getFloatExtra("latitude", 0.0f);
                esp32Longitude = intent.getFloatExtra("longitude", 0.0f);
                esp32Accuracy = intent.getIntExtra("accuracy", -1);
                esp32GpsDateTime = intent.getIntExtra("gpsDateTime", 0);
                esp32NoMsg = intent.getByteExtra("numElements", (byte)0);
                esp32SdFileCount = intent.getByteExtra("sdFileCount", (byte)0);
                updateUI();
            }
            if(id == Id.MQTT_MESSAGE_SERVICE_INTENT){
                mqttState = intent.getIntExtra("state", -1);
                updateUI();
            }
            // The service cannot show these prompts itself; both startActivityForResult and
            // requestPermissions need an Activity. Both use request code 1.
            if(id == Id.BLUETOOTH_SERVICE_INTENT){
                if (intent.getBooleanExtra("btRequest", false)){
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
                if (intent.getBooleanExtra("locationPermissionRequest", false)){
                    requestPermissions( new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }

            if(id == Id.BLUETOOTH_COMMAND_INTENT){
                int command = intent.getIntExtra("command", -1);
                // A missing status is read as COMMAND_ERROR.
                int status = intent.getIntExtra("status", BlueToothService.COMMAND_ERROR);

                if( command == BlueToothService.COMMAND_REQUEST_DOWNLOADS) {
                    if(status == BlueToothService.COMMAND_COMPLETE) {
                        // Once the download requests complete, a connection to the
                        // strongest-signal ESP32 is requested with false. The Bluetooth button
                        // passes true instead.
                        BlueToothService.connectBestRssiEspDevice(false);
                    }
                    if(status == BlueToothService.COMMAND_DEVICE_DOWNLOADED){
                        noDevicesDownload++;
                        updateUI();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Must be set before the services start, because other classes reach the context only
        // through getAppContext.
        context = getApplicationContext();

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Finishing here skips initializeUI and the service starts; onDestroy still runs its
            // stopService calls.
            Toast.makeText(this, "BLE Not Supported",
                Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so onCreate carries on before the user
            // answers.
            requestPermissions( new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }



        // Must come before anything that calls updateUI, which first happens in onResume.
        initializeUI();

        // Start service(s)
        Intent intent = new Intent(this, MqttMessageService.class);
        // The services start in this order, and onDestroy stops them in reverse.
        startService(intent);

        intent = new Intent(this, MsgService.class);
        startService(intent);

        intent = new Intent(this, BlueToothService.class);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        Intent intent = new Intent(this, BlueToothService.class);
        stopService(intent);

        intent = new Intent(this, MsgService.class);
        stopService(intent);

        intent = new Intent(this, MqttMessageService.class);
        stopService(intent);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registrations in onResume. One unregisterReceiver call removes all three
        // filter registrations of this receiver.
        unregisterReceiver(broadcastReceiver);
        BlueToothService.disconnectDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update variables
        mqttState = MqttMessageService.getState();

        bluetoothState = BlueToothService.getState();

        rx = MsgService.rx;
        tx = MsgService.tx;
        q = MsgService.getTxMsgQSize();

        // The ESP32 values are cleared so stale readings are not shown; they refill from the next
        // ESP32 status broadcast.
        esp32Flags = 0;
        esp32Counter = 0;
        esp32Longitude = 0.0f;
        esp32Latitude = 0.0f;
        esp32Accuracy = 0;

        settingsReload();
        updateUI();

        // The same receiver is registered once per service action. Dispatch then happens on the
        // "id" extra, not the action.
        registerReceiver(broadcastReceiver, new IntentFilter(MsgService.BROADCAST_ACTION));
        registerReceiver(broadcastReceiver, new IntentFilter(BlueToothService.BROADCAST_ACTION));
        registerReceiver(broadcastReceiver, new IntentFilter(MqttMessageService.BROADCAST_ACTION));

    }

    public static Context getAppContext() {
        return StatusActivity.context;
    }

    private void settingsReload(){
        // Returns the default SharedPreferences for this context.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    }

    private void initializeUI(){
        buttonMqtt = findViewById(R.id.buttonCloud);
        buttonBT = findViewById(R.id.buttonBT);
        // Only the Bluetooth and map buttons get click handlers. The other buttons serve as
        // coloured indicators.
        buttonBT.setOnClickListener(this);

        buttonESP32Gps = findViewById(R.id.buttonStatusEsp32Gps);
        buttonESP32Mqtt = findViewById(R.id.buttonStatusEsp32Mqtt);
        buttonESP32Pumping = findViewById(R.id.buttonStatusEsp32Pumping);
        buttonESP32MqttWifi = findViewById(R.id.buttonStatusEsp32MqttWifi);
        buttonESP32GoProWifi = findViewById(R.id.buttonStatusEsp32GoProWifi);

        buttonESP32Pumping = findViewById(R.id.buttonStatusEsp32Pumping);

        textViewESP32Counter = findViewById(R.id.textViewStatusEsp32Counter);
        textViewESP32Latitude = findViewById(R.id.textViewStatusEsp32Latitude);
        textViewESP32Longitude = findViewById(R.id.textViewStatusEsp32Longitude);
        textViewESP32Accuracy = findViewById(R.id.textViewStatusEsp32Accuracy);
        textViewESP32DateTime = findViewById(R.id.textViewStatusEsp32DateTime);
        textViewESP32NoMsg = findViewById(R.id.textViewStatusEsp32NoMsg);

        buttonESP32Map = findViewById(R.id.buttonStatusEsp32Map);
        buttonESP32Map.setOnClickListener(this);
    }

    /**
     * Chooses one of three displays from bluetoothState: busy (yellow), connected (green, live
     * ESP32 data), or anything else (grey, dashes). The MQTT colour is then set independently.
     */
    private void updateUI(){

        // Status bits reported by the ESP32
        int espGPS = esp32Flags & 0x01;
        // The byte is sign-extended to int before masking. Each result is the masked bit value,
        // not 0/1, hence the "> 0" tests below; for example, 0x20 & 0x20 gives 32.
        int espMqttWifi = esp32Flags & 0x20;
        int espGoProWifi = esp32Flags & 0x40;
        int espMqttBlue = esp32Flags & 0x08;
        int espPump = esp32Flags & 0x04;

        // Scanning, connecting and device-found all show the same yellow "connecting" state.
        if(bluetoothState == BlueToothService.STATUS_SCANNING || bluetoothState == BlueToothService.STATUS_CONNECTING
                || bluetoothState == BlueToothService.STATUS_SCAN_COMPLETE_DEVICE_FOUND){
            buttonBT.setBackgroundResource(R.drawable.event_button_yellow);
            buttonBT.setText(R.string.connecting);
        }
        else if(bluetoothState == BlueToothService.STATUS_CONNECTED){
            buttonBT.setBackgroundResource(R.drawable.event_button_green);
            buttonBT.setText(R.string.connected);

            buttonESP32Map.setEnabled(true);

            textViewESP32Counter.setText(esp32Counter.toString());
            textViewESP32Latitude.setText(esp32Latitude.toString());
            textViewESP32Longitude.setText(esp32Longitude.toString());
            textViewESP32Accuracy.setText(esp32Accuracy.toString());

            // The cast to long comes before multiplying because an int overflows. For example,
            // 1,600,000,000 seconds times 1000 is far above the int limit of about 2.1 billion.
            Date date = new Date((long)esp32GpsDateTime*1000);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss z");
            // Shown in GMT whatever the device's time zone is.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String formattedDate = sdf.format(date);

            textViewESP32DateTime.setText(formattedDate);
            // Displays sdFileCount over numElements, e.g. "3/10".
            textViewESP32NoMsg.setText(esp32SdFileCount.toString() + "/" + esp32NoMsg.toString());

            if(espGPS > 0) buttonESP32Gps.setBackgroundResource(R.drawable.event_button_green);
            else buttonESP32Gps.setBackgroundResource(R.drawable.event_button_red);

            if(espPump > 0) buttonESP32Pumping.setBackgroundResource(R.drawable.event_button_green);
            else buttonESP32Pumping.setBackgroundResource(R.drawable.event_button_red);

            if(espMqttBlue > 0) buttonESP32Mqtt.setBackgroundResource(R.drawable.event_button_green);
            else buttonESP32Mqtt.setBackgroundResource(R.drawable.event_button_red);

            if(espMqttWifi > 0) buttonESP32MqttWifi.setBackgroundResource(R.drawable.event_button_green);
            else buttonESP32MqttWifi.setBackgroundResource(R.drawable.event_button_red);

            if(espGoProWifi > 0) buttonESP32GoProWifi.setBackgroundResource(R.drawable.event_button_green);
            else buttonESP32GoProWifi.setBackgroundResource(R.drawable.event_button_red);
        }
        else {
            // This branch also covers -1 from a missing status extra. It greys every ESP32
            // indicator and disables the map button.
            buttonBT.setBackgroundResource(R.drawable.event_button_grey);
            buttonBT.setText(R.string.connect);

            buttonESP32Map.setEnabled(false);

            textViewESP32Counter.setText("-");
            textViewESP32Latitude.setText("-");
            textViewESP32Longitude.setText("-");
            textViewESP32Accuracy.setText("-");

            textViewESP32DateTime.setText("-");
            textViewESP32NoMsg.setText("-");

            buttonESP32Gps.setBackgroundResource(R.drawable.event_button_grey);
            buttonESP32Pumping.setBackgroundResource(R.drawable.event_button_grey);
            buttonESP32Mqtt.setBackgroundResource(R.drawable.event_button_grey);
            buttonESP32MqttWifi.setBackgroundResource(R.drawable.event_button_grey);
            buttonESP32GoProWifi.setBackgroundResource(R.drawable.event_button_grey);
        }

        if(mqttState == 1) buttonMqtt.setBackgroundResource(R.drawable.event_button_yellow);
        else if (mqttState == 2) buttonMqtt.setBackgroundResource(R.drawable.event_button_green);
        else buttonMqtt.setBackgroundResource(R.drawable.event_button_red);

    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.buttonBT:
                // The manual connect path passes true, whereas the end of a download pass calls it
                // with false.
                BlueToothService.connectBestRssiEspDevice(true);
                break;

            case R.id.buttonStatusEsp32Map:
                // Sends the last received coordinates as float extras; they are 0.0 if nothing has
                // arrived since onResume.
                intent = new Intent(getAppContext(), MapActivity.class);
                intent.putExtra("esp32Latitude", esp32Latitude);
                intent.putExtra("esp32Longitude", esp32Longitude);
                startActivity(intent);
                break;
        }
    }
}
