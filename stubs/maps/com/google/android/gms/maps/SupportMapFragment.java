/*
 * Plain stand-in for Google Maps' SupportMapFragment (a map renderer that can't be had here): the
 * map area is a placeholder that lists the map's markers and camera as text.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private OnMapReadyCallback pending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView area = new TextView(inflater.getContext());
        area.setBackgroundColor(Color.rgb(200, 230, 201));
        area.setTextColor(Color.BLACK);
        area.setText("Map");
        map = new GoogleMap(area);
        if (pending != null) {
            pending.onMapReady(map);
            pending = null;
        }
        return area;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            pending = callback;
        }
    }
}
