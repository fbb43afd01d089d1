/*
 * Shows salon locations in a spinner and on a map, with buttons that navigate to or call the
 * selected location. Data comes through an Otto bus chain. onResume posts GetUserEvent, the user
 * answer posts GetLocationsEvent, and the locations answer stores the list and default id before
 * calling setLocation. setLocation fills the spinner once and marks the default location on the
 * map. Picking a spinner item sets mLocation, which both buttons need. The list and default id are
 * also saved and restored with the instance state, so a restore can fill the spinner without
 * waiting for the bus.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortetia.salon.skoda.adapters.LocationsArrayAdapter;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.rey.material.widget.Spinner;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SaloonContactActivity extends BaseAppCompatActivity {

    private static final String TAG = "SaloonContactActivity";
    /**
     * Request code passed with the CALL_PHONE permission request so its result can be told apart.
     */
    private static final int REQUEST_CALL_PHONE = 1;

    /**
     * The location picked in the spinner; null until the first selection.
     */
    private Location mLocation;

    private List<Location> locations;
    /**
     * Id of the location marked on the map when the spinner is first filled.
     */
    private Long defaultLocation;
    private User user;

    private Spinner mSpinnerLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon_contact);

        mSpinnerLocation = (Spinner) findViewById(R.id.spinner_location);
        mSpinnerLocation.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // The selected item is read from the adapter that setLocation installed, so the
                // listener only fires after the list has arrived.
                mLocation = (Location) spinner.getAdapter().getItem(position);
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                if (mapFragment != null && mapFragment.getMap() != null) {
                    // Clearing first leaves only the selected location's marker on the map.
                    mapFragment.getMap().clear();
                    MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(mLocation.getLatitude()), Double.parseDouble(mLocation.getLongitude())))
                            .title(mLocation.getDescription());
                    Marker marker = mapFragment.getMap().addMarker(options);
                    marker.showInfoWindow();
                    // The camera moves to the same point at zoom level 10.
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(mLocation.getLatitude()), Double.parseDouble(mLocation.getLongitude())),10);
                    mapFragment.getMap().animateCamera(update);
                }
            }
        });

        Button btnGPS = (Button) findViewById(R.id.btn_gps_navigation);
        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLocation is set only by a spinner selection; before one, the tap does nothing.
                // For latitude "50.1" and longitude "19.9" the URI is google.navigation:q=50.1,19.9.
                if (mLocation == null) {
                    return;
                }
                String source = "google.navigation:q="+mLocation.getLatitude()+","+mLocation.getLongitude();
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(source));
                // The navigation app is started in its own task.
                mapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mapsIntent);
            }
        });

        Button btnCall = (Button) findViewById(R.id.btn_saloon_call);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocation == null) {
                    return;
                }
                Log.v(TAG, String.valueOf(mLocation.getPhone()));
                // Same prefix rule as elsewhere: a salon phone of "123456789" gives
                // tel:0048123456789.
                String callUri = "tel:0048" + mLocation.getSalonPhone() ;
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
                // With the permission granted, the number is called at once; otherwise the
                // permission is requested and no call is made on this tap.
                if (ActivityCompat.checkSelfPermission(SaloonContactActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    ActivityCompat.requestPermissions(SaloonContactActivity.this,new String[]{Manifest.permission.CALL_PHONE},REQUEST_CALL_PHONE);
                }

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the bus chain; each resume asks for the user again, which in turn asks for the
        // locations again.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the list lets a restore fill the spinner without the event chain. The cast needs
        // the list to be an ArrayList. Before the locations arrive there is no default to save.
        outState.putParcelableArrayList("locations", (ArrayList<Location>) this.locations);
        if (this.defaultLocation != null) {
            outState.putLong("defaultLocation", this.defaultLocation);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        this.locations = savedInstanceState.getParcelableArrayList("locations");
        // Read back so that setLocation can mark the same default as before.
        this.defaultLocation = savedInstanceState.getLong("defaultLocation");

        // Runs before the bus chain, so a restored list fills the spinner first and later
        // locations answers are skipped by setLocation's adapter check.
        setLocation();

        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setLocation() {
        // Filling happens only when there is at least one location and the spinner has no adapter
        // yet. This means the spinner is built once per activity, and repeated answers from each
        // resume do not rebuild it.
        if (locations != null && locations.size() > 0 && mSpinnerLocation.getAdapter() == null) {
            LocationsArrayAdapter adapter = new LocationsArrayAdapter(this,R.layout.list_row_spinner_locations,locations);
            mSpinnerLocation.setAdapter(adapter);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null && mapFragment.getMap() != null) {
                // Keeps the map fragment across configuration changes.
                mapFragment.setRetainInstance(true);
                // Walks the whole list. The matching location gets a marker, the spinner is set to
                // its index, and the camera moves to it at zoom level 10.
                for (int i = 0; i < locations.size(); i++) {
                    if (defaultLocation == locations.get(i).getIdLocation()) {
                        MarkerOptions options = new MarkerOptions()
                                .position(new LatLng(Double.parseDouble(locations.get(i).getLatitude()), Double.parseDouble(locations.get(i).getLongitude())))
                                .title(locations.get(i).getDescription());
                        Marker marker = mapFragment.getMap().addMarker(options);
                        mSpinnerLocation.setSelection(i);
                        marker.showInfoWindow();
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(locations.get(i).getLatitude()), Double.parseDouble(locations.get(i).getLongitude())),10);
                        mapFragment.getMap().animateCamera(update);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent) {
        // Stores the user and only then asks for the locations, so the locations request always
        // follows the user answer.
        this.user = responeUserEvent.getUser();
        BusProvider.getInstance().post(new GetLocationsEvent());
    }

    @Subscribe
    public void onResponseLocationsEvent(ResponseLocationsEvent event) {
        this.locations = event.getLocations();
        // The default id arrives with the list, so setLocation can pick the initial marker in the
        // same pass.
        this.defaultLocation = event.getDefaultIdLocation();

        setLocation();
    }



}
