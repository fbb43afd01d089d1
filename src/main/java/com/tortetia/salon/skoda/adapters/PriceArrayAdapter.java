/*
 * Lists price entries. Each visible row shows the entry's src text, and entries with a null
 * filename stay in the adapter but their rows are hidden.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.Price;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class PriceArrayAdapter extends ArrayAdapter<Price> {

    public PriceArrayAdapter(Context context, int textViewResourceId, List<Price> carPrices) {
        super(context, textViewResourceId, carPrices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_offer_model_car_prices, parent, false);
        }

        TextView tvCarPriceFile = ViewHolder.get(view, R.id.tv_car_price_file);

        Price carPrice = getItem(position);
        // Visibility is set in both branches because a recycled row may come from a hidden entry.
        // The null test is on filename, while the text shown is src.
        if (carPrice.getFilename() != null) {
            tvCarPriceFile.setText(carPrice.getSrc());
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        return view;
    }
}
