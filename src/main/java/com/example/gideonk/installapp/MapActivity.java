/*
 * Shows one map marker at a location reported over Bluetooth. onCreate seeds latitude and
 * longitude from the launching intent and requests the map asynchronously. Both onMapReady and
 * each ESP32 status broadcast call updateUI, which places the marker on the first call and moves
 * it afterwards. The receiver is registered and a Bluetooth connection requested in onResume, and
 * both are undone in onPause, so location updates arrive only while the activity is in the
 * foreground.
 */
package com.example.gideonk.installapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapActivity extends Activity implements OnMapReadyCallback {

    GoogleMap mMap;
    Marker mMarker;

    /**
     * Latest values from the status broadcast; only latitude and longitude are read by updateUI,
     * the others are only stored.
     */
    private Byte esp32Flags = 0;
    private Integer esp32Counter = 0;
    private Float esp32Latitude = 0.0f;
    private Float esp32Longitude = 0.0f;
    private Short esp32Accuracy = 0;
    private Integer esp32GpsDateTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Intent intent = getIntent();
        // With no coordinates in the launching intent these default to 0, so the marker starts at
        // 0,0 until a broadcast arrives.
        esp32Latitude = intent.getFloatExtra("esp32Latitude", 0);
        esp32Longitude = intent.getFloatExtra("esp32Longitude", 0);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered before the connection is requested, so status broadcasts sent
        // while connecting are caught.
        registerReceiver(broadcastReceiver, new IntentFilter(BlueToothService.BROADCAST_ACTION));
        BlueToothService.connectBestRssiEspDevice(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(broadcastReceiver);
        BlueToothService.disconnectDevice();
    }

    private void updateUI(){
        // Nothing is drawn until onMapReady has stored the map; the coordinates stay in the fields
        // and are drawn on that later call.
        if ( mMap != null ) {
            LatLng location = new LatLng(esp32Latitude, esp32Longitude);

            if ( mMarker == null ) {
                mMarker = mMap.addMarker(new MarkerOptions().position(location).title("ESP32"));
                // The camera moves only on the first placement, at zoom 16; later updates move the
                // marker and leave the view where the user put it.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
            } else {
                mMarker.setPosition(location);
            }
        }
    }



    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Integer id = intent.getIntExtra("id", -1);

            // Only ESP32 status broadcasts carry location data; other ids on the same action are
            // ignored.
            if (id == Id.BLUETOOTH_ESP32_STATUS_INTENT) {
                // Defaults mark missing extras: flags 0xFF, counter and accuracy -1, time 0,
                // coordinates 0.
                esp32Flags        =     intent.getByteExtra("flags",(byte) 0xFF);
                esp32Counter      =     intent.getIntExtra("counter",-1);
                esp32Latitude     =     intent.getFloatExtra("latitude",0);
                esp32Longitude    =     intent.getFloatExtra("longitude",0);
                esp32Accuracy     =     intent.getShortExtra("accuracy",(short) -1);
                esp32GpsDateTime  =     intent.getIntExtra("gpsDateTime",0);
                updateUI();
            }
        }

    };


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // Also shows the phone's own position next to the ESP32 marker.
        mMap.setMyLocationEnabled(true);
        updateUI();
    }
}
