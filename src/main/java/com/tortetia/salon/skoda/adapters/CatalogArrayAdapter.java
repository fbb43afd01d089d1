/*
 * Feeds a spinner of catalog cars, showing each SaloonCar's name both in the closed spinner and in
 * its drop-down list. Both views inflate the same row layout and fill its tv_car text. The
 * constructor hands the list to ArrayAdapter, which holds it.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class CatalogArrayAdapter extends ArrayAdapter<SaloonCar> {

    public CatalogArrayAdapter(Context context, int textViewResourceId, List<SaloonCar> models) {
        super(context, textViewResourceId, models);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_catalog_car, parent, false);
        }
        TextView tvModel = ViewHolder.get(convertView, R.id.tv_car);

        // Views are recycled, so the text is set again on every call for the car at the current
        // position.
        SaloonCar saloonCar = getItem(position);
        tvModel.setText(saloonCar.getName());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_catalog_car, parent, false);
        }

        // When a recycled view comes back, it is the TextView this method returned earlier.
        // findViewById then returns that same view, because a view matches its own id.
        TextView tvModel = (TextView) view.findViewById(R.id.tv_car);

        SaloonCar saloonCar = getItem(position);
        tvModel.setText(saloonCar.getName());

        return tvModel;
    }
}
