/*
 * Lets the user pick a point on a Google map and returns it to the caller. onCreate reads the
 * starting latitude and longitude from the "lats" and "long" extras, and once the map is ready a
 * marker is placed there. Each map tap moves the marker and overwrites getLat and getLong. Tapping
 * the pulsing done button returns the current coordinates under the same two keys with RESULT_OK,
 * while back finishes without setting a result.
 */
package com.zenledor.agribusiness;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationActivity extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, View.OnClickListener {

    private GoogleMap mMap;
    SupportMapFragment mapFragment;
    Button but_map_done;
    Marker marker;
    TextView tvHint;
    Intent get_intent;
    /**
     * Both default to 0.0, so if the extras are missing the marker starts at latitude 0, longitude
     * 0.
     */
    double getLat = 0.0,getLong = 0.0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        but_map_done = (Button)findViewById(R.id.but_map_done);
        tvHint = (TextView)findViewById(R.id.tvHint);

        // Hides the hint five seconds (5000 ms) after creation.
        tvHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvHint.setVisibility(View.GONE);
            }
        },5000);
        // Fades the done button from opaque to transparent in 500 ms and back, repeating forever,
        // so one full pulse lasts one second.
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        but_map_done.startAnimation(mAnimation);

        but_map_done.setOnClickListener(this);

        mapFragment.getMapAsync(this);

        get_intent = getIntent();

        getLat = get_intent.getDoubleExtra("lats",0);
        getLong = get_intent.getDoubleExtra("long",0);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;


        LatLng City = new LatLng(getLat, getLong);
        marker = mMap.addMarker(new MarkerOptions().position(City));
        mMap.moveCamera(CameraUpdateFactory.newLatLng(City));
        // The camera is centred first and then zoomed to level 10, as two separate moves.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(10));

        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // marker is assigned in onMapReady before this listener is registered, so it is set by the
        // time a tap arrives.
        marker.setPosition(latLng);

        getLat = latLng.latitude;
        getLong = latLng.longitude;

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Returning true consumes the tap, so the map skips its default marker behaviour of
        // centring the camera and opening an info window.
        return true;
    }

    @Override
    public void onClick(View v) {
        send_back();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    private void send_back() {
        Intent intent = new Intent();
        intent.putExtra("lats",getLat);
        intent.putExtra("long",getLong);
        setResult(RESULT_OK,intent);
        finish();
    }
}
