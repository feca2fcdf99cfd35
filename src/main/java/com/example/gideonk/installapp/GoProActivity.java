/*
 * Screen for fetching and setting GoPro Wi-Fi credentials over the ESP32 link and for starting or
 * stopping a capture test. Buttons call static BlueToothService and WiFiService requests. Replies
 * arrive later as broadcasts, which the receiver sorts by their integer "id" extra into status
 * text, field updates and follow-up requests. Typed or fetched credentials lead to a MAC lookup
 * for the SSID, and Set then sends name, SSID, password and MAC. The receiver exists only between
 * onResume and onPause, so broadcasts arriving while the screen is hidden are not seen.
 */
package com.example.gideonk.installapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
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

public class GoProActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "GoProActivity";
    /**
     * Views sit in static fields that initializeUI reassigns on each onCreate; the receiver and
     * updateUI write to them.
     */
    private static Button buttonGoProRequest;
    private static TextView textViewGoProStatus;
    private static Button buttonGoProSet;
    private static Button buttonGoProCaptureStart;
    private static Button buttonGoProCaptureStop;

    /**
     * Current GoPro credentials, filled from the edit texts or from a GoPro info reply. goProMac
     * is filled by the WiFi MAC reply, and Set sends all four.
     */
    public String goProSsid = "";
    public String goProPassword = "";
    public String goProName = "";
    public String goProMac = "";
    /**
     * Status bitmask from the ESP32. It starts at 0, so the capture buttons stay disabled until a
     * status broadcast arrives.
     */
    private Byte esp32Flags = 0;

    private static EditText editTextGoProSsid;
    private static EditText editTextGoProPassword;

    public static final String BROADCAST_ACTION = "com.goProActivity";

    /**
     * Status and Wi-Fi items open other activities. The GoPro item returns true without navigating
     * because it is this screen, and unknown ids return false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener()
    {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.navigation_status:
                    Intent statusIntent = new Intent( GoProActivity.this, StatusActivity.class );
                    startActivity( statusIntent );
                    return true;
                case R.id.navigation_gopro:
                    return true;
                case R.id.navigation_wifi:
                    Intent settingIntent = new Intent( GoProActivity.this, SettingActivity.class );
                    startActivity( settingIntent );
                    return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_pro);

        initializeUI();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause( );

        // One call removes the receiver for both filters it was registered with in onResume.
        unregisterReceiver( broadcastReceiver );
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        settingsReload();

        updateUI();    // Update the UI components

        // The same receiver is registered for both services' actions; it tells messages apart by
        // the "id" extra, not by the action.
        registerReceiver( broadcastReceiver, new IntentFilter( BlueToothService.BROADCAST_ACTION ) );
        registerReceiver( broadcastReceiver, new IntentFilter( WiFiService.BROADCAST_ACTION ) );
        // Asks for the ESP32 state on every resume. esp32Flags and the capture buttons change only
        // when the status broadcast comes back.
        BlueToothService.requestEsp32State( false );
}

    private void settingsReload()
    {
    }

    /**
     * Must run after setContentView. The capture buttons start disabled, and updateUI later
     * enables them from bit 0x40 of esp32Flags.
     */
    private void initializeUI()
    {
        editTextGoProSsid = findViewById( R.id.editTextGoProSsid);
        editTextGoProPassword = findViewById( R.id.editTextGoProPassword);
        buttonGoProRequest = findViewById( R.id.buttonGoProRequest);
        buttonGoProSet = findViewById( R.id.buttonGoProSet);
        buttonGoProCaptureStart = findViewById( R.id.buttonGoProCaptureStart);
        buttonGoProCaptureStop = findViewById( R.id.buttonGoProCaptureStop);
        textViewGoProStatus = findViewById( R.id.textViewGoProStatus);

        buttonGoProRequest.setOnClickListener( this);
        buttonGoProSet.setOnClickListener( this);
        buttonGoProCaptureStart.setOnClickListener( this);
        buttonGoProCaptureStop.setOnClickListener( this);

        // Init UI
        textViewGoProStatus.setText("");

        buttonGoProRequest.setEnabled( true );
        buttonGoProSet.setEnabled( true );
        buttonGoProCaptureStart.setEnabled( false );
        buttonGoProCaptureStop.setEnabled( false );
    }

    /**
     * Rewrites both edit texts from the fields, so anything typed but not yet stored by Request is
     * replaced.
     */
    private void updateUI()
    {
        editTextGoProSsid.setText( goProSsid );
        editTextGoProPassword.setText( goProPassword );

        if ( ( esp32Flags & 0b00000001 ) > 0 )
        {
        }

        if ( ( esp32Flags & 0b00000010 ) > 0 )
        {
        }

        if ( ( esp32Flags & 0b00000100 ) > 0 )
        {
        }

        if ( ( esp32Flags & 0b00001000 ) > 0 )
        {
        }

        if ( ( esp32Flags & 0b00010000 ) > 0 )
        {
        }

        if ( ( esp32Flags & 0b00100000 ) > 0 )
        {
        }

        // Capture buttons are only usable when the ESP32 reports this flag
        if ( ( esp32Flags & 0b01000000 ) > 0 )
        {
            // For example, flags 0x41 gives 0x41 & 0x40 = 0x40 > 0, so both buttons become
            // enabled.
            buttonGoProCaptureStart.setEnabled( true );
            buttonGoProCaptureStop.setEnabled( true );
        }
        else

        {
            buttonGoProCaptureStart.setEnabled( false );
            buttonGoProCaptureStop.setEnabled( false );
        }
    }

    @Override
    public void onClick(View view) {

        switch ( view.getId() )
        {
            case R.id.buttonGoProRequest:
                // Both fields filled means a MAC lookup for the typed SSID; otherwise the stored
                // GoPro info is fetched over Bluetooth, and its reply starts the lookup.
                if ( editTextGoProSsid.getText().length() != 0 && editTextGoProPassword.getText().length() != 0 )
                {
                    goProSsid = editTextGoProSsid.getText().toString();
                    goProPassword = editTextGoProPassword.getText().toString();

                    if (goProSsid.length() != 0 && goProPassword.length() != 0)
                    {
                        // The boolean only says whether the lookup could be started. Its result
                        // arrives later as a WIFI_COMMAND_INTENT broadcast.
                        if (WiFiService.requestSsidMac(goProSsid))
                        {
                            textViewGoProStatus.setText("GP:" + getResources().getString(R.string.requestSsidMac));
                        }
                        else
                        {
                            textViewGoProStatus.setText("GP:" + getResources().getString(R.string.requestSsidMacWiFiError));
                        }
                    }
                    else
                    {
                        textViewGoProStatus.setText("GP:" + getResources().getString(R.string.setGoProDisable));
                        goProSsid = "";
                        goProPassword = "";
                        goProMac = "aa:bb:cc:dd:ee:ff";
                        buttonGoProSet.setEnabled( true );
                    }
                }
                else
                {
                    BlueToothService.requestGoProInfo();
                }

                // Set is enabled whichever branch ran.
                buttonGoProSet.setEnabled( true );
                break;
            case R.id.buttonGoProSet:
                textViewGoProStatus.setText(  getResources().getString(R.string.setGoProInfo));
                // Sends whatever the fields hold when tapped. goProMac is still empty if the MAC
                // reply has not yet arrived.
                BlueToothService.setGoProInfo( goProName, goProSsid, goProPassword,  goProMac, false  );
                break;
            case R.id.buttonGoProCaptureStart:
                // Start passes true and Stop passes false. Completion of either capture command
                // shows the "done" text.
                BlueToothService.requestGoProTest( true );
                break;
            case R.id.buttonGoProCaptureStop:
                BlueToothService.requestGoProTest( false );
                break;
            default:
                break;
        }
    }

    /**
     * Receiving broadcasts from the services
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent)
        {
            // A missing extra gives -1, which matches none of the Id codes. At most one block
            // below runs, because each compares the same id.
            Integer id = intent.getIntExtra( "id" ,-1);

            // Handle BlueTooth Service Commands
            if (id == Id.BLUETOOTH_SERVICE_INTENT )
            {
                // The service cannot show these prompts itself; this activity launches the
                // Bluetooth enable request or the fine-location permission request, both with
                // request code 1.
                if (intent.getBooleanExtra("btRequest", false))
                {
                    Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
                    startActivityForResult( enableBtIntent, 1 );
                }

                if (intent.getBooleanExtra("locationPermissionRequest", false))
                {
                    requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1 );
                }

            }

            // Receive update on ESP32 status
            if ( id == Id.BLUETOOTH_ESP32_STATUS_INTENT )
            {
                // A missing "flags" extra gives 0xFF. That byte is -1, which promotes to int
                // 0xFFFFFFFF, so bit 0x40 tests set and the capture buttons become enabled.
                esp32Flags = intent.getByteExtra( "flags", (byte)0xFF );
                updateUI();
            }

            // WiFi Service Status
            if (id ==  Id.WIFI_SERVICE_INTENT)
            {
                // Any WiFi service status refreshes the UI from the stored fields.
                int state = intent.getIntExtra("state", -1);
                if (state == 1)
                {
                    intent.getStringExtra("mac");
                }
                updateUI();
            }

            // BlueTooth Service Commands
            if (id == Id.BLUETOOTH_COMMAND_INTENT )
            {
                int command = intent.getIntExtra( "command", -1);
                // A missing status defaults to COMMAND_ERROR, so it is treated as not complete.
                int status = intent.getIntExtra( "status", BlueToothService.COMMAND_ERROR);

                if ( command == BlueToothService.COMMAND_REQUEST_GO_PRO_INFO )
                {
                    if (status == BlueToothService.COMMAND_COMPLETE)
                    {
                        // The fetched credentials replace the current ones, the old MAC is cleared
                        // and a lookup for the new SSID starts. The edit texts show these values
                        // once the WiFi reply calls updateUI.
                        goProSsid = intent.getStringExtra("ssid");
                        goProPassword = intent.getStringExtra("password");
                        goProName = intent.getStringExtra("name");
                        goProMac = "";
                        if ( WiFiService.requestSsidMac( goProSsid ) )
                        {
                            textViewGoProStatus.setText("GP:" + getResources().getString(R.string.requestSsidMac));
                        }
                        else
                        {
                            textViewGoProStatus.setText("GP:" + getResources().getString(R.string.requestSsidMacWiFiError));
                        }
                    }
                }
                else if ( command == BlueToothService.COMMAND_SET_GO_PRO_INFO )
                {
                    if (status == BlueToothService.COMMAND_COMPLETE)
                    {
                        textViewGoProStatus.setText( getResources().getString(R.string.success) );
                        // After a successful set, the ESP32 state is requested again so esp32Flags
                        // and the capture buttons follow the new configuration.
                        BlueToothService.requestEsp32State( false );
                    }
                }
                else if ( command == BlueToothService.COMMAND_REQUEST_ESP_STATE )
                {
                    if (status == BlueToothService.COMMAND_COMPLETE)
                    {
                        textViewGoProStatus.setText( getResources().getString(R.string.success) );
                    }
                }

                else if ( command == BlueToothService.COMMAND_GO_PRO_REQUEST_START_CAPTURE  || command == BlueToothService.COMMAND_GO_PRO_REQUEST_STOP_CAPTURE)
                {
                    if (status == BlueToothService.COMMAND_COMPLETE)
                    {
                        textViewGoProStatus.setText(  getResources().getString(R.string.done));
                    }
                }

            }

            // Handle BlueTooth Status Change
            if (id == Id.BLUETOOTH_STATUS_INTENT )
            {
                String prefix;
                int command = intent.getIntExtra( "command", -1);
                int status = intent.getIntExtra( "status", 1);

                // The prefix marks which link the status refers to: "GP:" for the GoPro info
                // command and "ESP:" for any other. Unlisted status values leave the text
                // unchanged.
                if ( command == BlueToothService.COMMAND_REQUEST_GO_PRO_INFO )
                {
                    prefix = "GP:";
                }
                else
                {
                    prefix = "ESP:";
                }
                switch ( status )
                {
                    case BlueToothService.STATUS_SCANNING:
                        textViewGoProStatus.setText( prefix  + getResources().getString(R.string.scanning));
                        break;
                    case BlueToothService.STATUS_SCAN_COMPLETE_NO_DEVICE_FOUND:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.noDevicesFound));
                        break;
                    case BlueToothService.STATUS_SCAN_COMPLETE_DEVICE_FOUND:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.devicesFound));
                        break;
                    case BlueToothService.STATUS_CONNECTING:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.connecting));
                        break;
                    case BlueToothService.STATUS_CONNECTED:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.connected));
                        break;
                    case BlueToothService.STATUS_DISCONNECTED:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.disconnected));
                        break;
                    case BlueToothService.STATUS_READ_ERROR:
                        textViewGoProStatus.setText( prefix + getResources().getString(R.string.readError));
                        break;
                    default:
                        break;
                }
            }

            // Handle WiFi Service Commands
            if (id == Id.WIFI_COMMAND_INTENT )
            {
                int command = intent.getIntExtra( "command", -1);
                Boolean success = intent.getBooleanExtra( "success", false);

                // A successful lookup stores the MAC and enables Set. Success or failure, updateUI
                // then rewrites the edit texts from the fields.
                if ( command == WiFiService.COMMAND_REQUEST_SSID_MAC )
                {
                    if ( success )
                    {
                        goProMac = intent.getStringExtra( "mac" );
                        textViewGoProStatus.setText("GP:" + getResources().getString(R.string.gotGoProMac));
                        buttonGoProSet.setEnabled( true );
                    }
                    else
                    {
                        textViewGoProStatus.setText("GP:" + getResources().getString(R.string.requestSsidMacError));
                    }
                    updateUI();
                }
            }
        }
    };
}
