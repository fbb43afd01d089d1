package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.api.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Location rows for spinners and popups, showing each location's description. The row and the
 * drop-down layouts are the ones passed in; their root is the TextView.
 */
public class LocationsArrayAdapter extends ArrayAdapter<Location> {

    private final int resource;
    private int dropDownResource;

    public LocationsArrayAdapter(Context context, int textViewResourceId, List<Location> locations) {
        // A restored screen may pass a null list, which ArrayAdapter cannot count.
        super(context, textViewResourceId, locations != null ? locations : new ArrayList<Location>());
        this.resource = textViewResourceId;
        this.dropDownResource = textViewResourceId;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        this.dropDownResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, resource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent, dropDownResource);
    }

    private View createView(int position, View convertView, ViewGroup parent, int layout) {
        TextView tvLocation = (TextView) convertView;

        if (tvLocation == null) {
            tvLocation = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        Location location = getItem(position);
        tvLocation.setText(location.getDescription());

        return tvLocation;
    }
}
