// Stand-in for the map library's map object: draws nothing; keeps the markers added and the last
// camera update.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraUpdate lastCameraUpdate;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes the markers; the camera stays where it is.
     */
    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        lastCameraUpdate = update;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }
}
