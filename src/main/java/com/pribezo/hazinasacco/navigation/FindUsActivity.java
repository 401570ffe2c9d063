package com.pribezo.hazinasacco.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pribezo.hazinasacco.R;

/**
 * This class is part of the navigation options for the find-us
 */

public class FindUsActivity extends AppCompatActivity implements OnMapReadyCallback {

    //This is the main control of the GoogleMap and is linked with the GoogleMapReady's Override
    private GoogleMap gMap;

    /**
     * Filled on each click in onCreate and sent as Intent extras under keys matching their own
     * names.
     */
    private String wsiteSTR = null, urlSTR = null;
    private TextView ToSiteTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_us);
        // Clears the activity title. The toolbar below gets its own title instead.
        setTitle("");

        //Request the map asynchronously from the map fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.findusmap);
        // onMapReady runs later, on the main thread, once the map exists. gMap stays null until
        // then.
        mapFragment.getMapAsync(this);

        //Toolbar Settings Section
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null){
            // The title is set before setSupportActionBar, and the up-button settings only run
            // when the layout has a toolbar.
            toolbar.setTitle("Find Us");

            //Set the Activity Layout to its Parent i.e. Toolbar Layout
            setSupportActionBar(toolbar);
            //Show the up button in the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The up arrow acts like the system back key and closes this screen.
                    onBackPressed();
                }
            });
        }

        //Click the text in layout to direct to website
        ToSiteTV = (TextView) findViewById(R.id.toSite);
        ToSiteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra keys "wsiteSTR" and "urlSTR" must match those WebSite reads. Otherwise
                // WebSite gets null for both.
                Intent wSite = new Intent(getApplicationContext(), WebSite.class);

                wsiteSTR = "Sample Coop";
                //Update the main website
                urlSTR = "https://sample-coop.example/";

                //Data to be passed to the Website MainActivty by Intent
                wSite.putExtra("wsiteSTR", wsiteSTR);
                wSite.putExtra("urlSTR", urlSTR);
                startActivity(wSite);
            }
        });
    }

    //Configure the map once it is ready
    @Override
    public void onMapReady(GoogleMap google_map){

        gMap = google_map;

        //Sets the Base Controls of the MapView
        gMap.getUiSettings().setZoomControlsEnabled(false);
        gMap.getUiSettings().setMyLocationButtonEnabled(false);
        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);

        //Set the office latitude and longitude
        LatLng latLng = new LatLng(-1.3005119,36.793005);

        //Adds a marker at the office location
        gMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title("Sample Coop"));
        CameraUpdate cupd = CameraUpdateFactory.newLatLng(latLng);
        // moveCamera centres instantly. The later zoom animation only changes zoom, so the marker
        // stays in the centre.
        gMap.moveCamera(cupd);

        //Set the default zoom level to 15 as it os suitable
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);
        // Zoom 15 shows roughly street level around the office.
        gMap.animateCamera(zoom);

        //Builds the green marker and adds it to the map
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title("Sample Coop");
        markerOptions.position(latLng);

        //Set the colour of the pointer/marker
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        gMap.addMarker(markerOptions);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
