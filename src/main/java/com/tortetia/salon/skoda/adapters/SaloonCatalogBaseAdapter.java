/*
 * Fills a grid of saloon cars supplied through updateModels. Each cell shows the car's name, an
 * image loaded by Picasso from its thumbnail URL, and the price only when the adapter was built
 * for used cars. That flag is fixed in the constructor. The list is replaced by reference on each
 * update, and row ids fall back to 0 when a car has no idCar.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.tortetia.salon.skoda.widget.ScaleImageView;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class SaloonCatalogBaseAdapter extends BaseAdapter {

    private List<SaloonCar> models = Collections.emptyList();
    /**
     * Set once in the constructor; true shows each car's price, false hides the price view.
     */
    private boolean bUsedCars;

    private final Context context;

    public SaloonCatalogBaseAdapter(Context context, boolean bUsedCars) {
        this.context = context;
        this.bUsedCars = bUsedCars;
    }

    public void updateModels(List<SaloonCar> saloonModels) {
        this.models = saloonModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public SaloonCar getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A null idCar gives id 0, so several cars may share that id.
        return models.get(position).getIdCar() != null ? models.get(position).getIdCar() : 0;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        View view = v;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_item_saloon, parent, false);
        }

        TextView tvLabel = ViewHolder.get(view, R.id.saloon_item_label);
        TextView tvPrice = ViewHolder.get(view, R.id.saloon_item_price);
        ScaleImageView imgSaloonItem = ViewHolder.get(view, R.id.saloon_item_image);

        SaloonCar saloonCar = getItem(i);
        tvLabel.setText(saloonCar.getName());
        // Visibility is set in both branches because a recycled cell may come from the other
        // mode's layout state; with a fixed flag this resets it either way.
        if (bUsedCars) {
            tvPrice.setText(saloonCar.getPrice());
            tvPrice.setVisibility(View.VISIBLE);
        } else {
            tvPrice.setVisibility(View.GONE);
        }

        // An empty URL skips loading and clears a reused cell. centerCrop fills the cell and crops
        // the edges, after fit() waits for the view's size.
        if (!saloonCar.getThumbnail().isEmpty()) {
            Picasso.with(context)
                    .load(saloonCar.getThumbnail())
                    .fit()
                    .centerCrop()
                    .into(imgSaloonItem);
        } else {
            // Cancelling keeps an earlier load for this recycled cell from filling it after it is
            // cleared.
            Picasso.with(context).cancelRequest(imgSaloonItem);
            imgSaloonItem.setImageDrawable(null);
        }

        return view;
    }
}
