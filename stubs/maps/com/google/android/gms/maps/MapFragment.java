// Stand-in for Google Maps' MapFragment: the real map needs Google Play services, which no machine
// here has. It shows a plain view and hands one GoogleMap to getMapAsync's callback.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xAA, 0xD3, 0xDF));
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once, unlike Google Maps.
        callback.onMapReady(map);
    }
}
