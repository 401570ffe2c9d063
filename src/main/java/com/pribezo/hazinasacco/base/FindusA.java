/*
 * Shows an office location on a Google Map with a green marker, plus a toolbar with an Up button.
 * A text link opens the WebSite screen and passes it a name and a URL as intent extras. onCreate
 * asks for the map asynchronously, so all marker and camera setup waits in onMapReady until the
 * map is ready. SlideToDown is a public View handler that animates the main layout downward and
 * then fixes it in its new position with layout margins.
 */
package com.pribezo.hazinasacco.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pribezo.hazinasacco.R;
import com.pribezo.hazinasacco.navigation.WebSite;

public class FindusA extends AppCompatActivity implements OnMapReadyCallback{
    private TextView ToSiteTV;
    private RelativeLayout findUsLayout;

    private String wsiteSTR = null;
    private String urlSTR = null;

    private GoogleMap gMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findus);
        setTitle("");

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.findusmap);
        // getMapAsync calls onMapReady later, and gMap stays null until that happens.
        mapFragment.getMapAsync(FindusA.this);

        // Setup Main Layout
        findUsLayout = (RelativeLayout) findViewById(R.id.Coord_findus);

        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("Find Us");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enable the Up button
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        // TextView Setup
        ToSiteTV = (TextView) findViewById(R.id.toSite);
        ToSiteTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ws = new Intent(getApplicationContext(), WebSite.class);
                wsiteSTR= "Example Credit Union";
                urlSTR = "https://example-credit.example/";
                // The extras are keyed "wsiteSTR" and "urlSTR", so the receiving screen has to
                // read them under these same keys.
                ws.putExtra("wsiteSTR",wsiteSTR);
                ws.putExtra("urlSTR",urlSTR);
                startActivity(ws);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap=googleMap;

        //Hide zoom control buttons
        gMap.getUiSettings().setZoomControlsEnabled(false);

        //Hide the default GMap current location button
        gMap.getUiSettings().setMyLocationButtonEnabled(false);

        gMap.getUiSettings().setCompassEnabled(true);
        gMap.getUiSettings().setRotateGesturesEnabled(true);
        gMap.getUiSettings().setZoomGesturesEnabled(true);

        // These are latitude and longitude in degrees. A negative latitude lies south of the
        // equator.
        LatLng centralLoc = new LatLng(-1.3005119, 36.793005);

        gMap.addMarker(new MarkerOptions().position(centralLoc).title("Example Credit Union"));
        // The camera is first centred on the point with no animation. The zoom is then animated to
        // level 14 around that centre.
        gMap.moveCamera(CameraUpdateFactory.newLatLng(centralLoc));
        gMap.animateCamera(CameraUpdateFactory.zoomTo(14));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.title("Example Credit Union");
        markerOptions.position(centralLoc);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        gMap.addMarker(markerOptions);
    }

    public void SlideToDown(View view) {
        // The layout moves by 5.2 times its own height along Y and not at all along X. For
        // example, a layout 100 pixels high travels 520 pixels down.
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);

        slide.setDuration(400);
        // Fill-after holds the view at its end position until onAnimationEnd replaces the
        // transform with real layout margins.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        findUsLayout.startAnimation(slide);

        // The listener is attached after startAnimation. It still gets the end callback because
        // the animation plays on later frames.
        slide.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before the margin is applied so the view is not offset
                // twice. The new top margin equals the distance travelled, e.g. 520 for a height
                // of 100.
                findUsLayout.clearAnimation();
                // The new params carry only the current width and height plus the top margin, and
                // they replace the layout's previous params completely.
                RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(findUsLayout.getWidth(), findUsLayout.getHeight());
                lparams.setMargins(0, (int) (findUsLayout.getHeight() * 5.2f), 0, 0);
                findUsLayout.setLayoutParams(lparams);
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

}
