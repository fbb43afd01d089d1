/*
 * Feeds a spinner with hour strings. The closed spinner and its drop-down both inflate
 * list_row_spinner_hours and show the string at the position unchanged.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class HoursArrayAdapter extends ArrayAdapter<String> {

    public HoursArrayAdapter(Context context, int textViewResourceId, List<String> hours) {
        super(context, textViewResourceId, hours);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused, and its text is overwritten below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_hours, parent, false);
        }

        TextView tvHour = ViewHolder.get(view, R.id.tv_test_drive_hour);
        String hour = getItem(position);
        tvHour.setText(hour);

        return view;
    }

    /**
     * Drop-down entries use the same layout and text as the closed spinner's view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_hours, parent, false);
        }

        TextView tvHour = ViewHolder.get(view, R.id.tv_test_drive_hour);
        String hour = getItem(position);
        tvHour.setText(hour);

        // The hour's TextView, not the inflated row, is returned as the drop-down entry.
        return tvHour;
    }
}
