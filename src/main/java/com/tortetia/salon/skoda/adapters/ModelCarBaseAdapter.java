/*
 * Lists car models supplied through updateModelCar, each row with the model's name and a thumbnail
 * loaded by Picasso from the model's thumbnail URL, with the logo as placeholder. The list starts
 * empty and is replaced by reference on each update, which also redraws. Row ids come from each
 * model's idCar.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.ModelCar;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class ModelCarBaseAdapter extends BaseAdapter {

    /**
     * Immutable and empty until the first update, so getCount returns 0.
     */
    private List<ModelCar> modelCars = Collections.emptyList();

    private final Context context;

    public ModelCarBaseAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * The caller's list is kept, not copied.
     */
    public void updateModelCar(List<ModelCar> fetchedModelCars) {
        this.modelCars = fetchedModelCars;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return modelCars.size();
    }

    @Override
    public ModelCar getItem(int position) {
        return modelCars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return modelCars.get(position).getIdCar();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row_model_car, parent, false);
        }

        TextView tvCarTitle = ViewHolder.get(view, R.id.tv_car_name);
        ImageView imgCarThumbnail = ViewHolder.get(view, R.id.img_car_thumbnail);

        ModelCar modelCar = getItem(position);
        tvCarTitle.setText(modelCar.getName());
        // An empty URL skips Picasso and shows the placeholder, so a reused row drops its old
        // image. A null thumbnail throws here.
        if (!modelCar.getThumbnail().isEmpty()) {
            // fit() delays loading until the view is measured and scales the image to its bounds.
            // centerInside keeps the whole image visible, and the logo shows while it loads.
            Picasso.with(context)
                    .load(modelCar.getThumbnail())
                    .placeholder(R.drawable.logo_1200_600)
                    .fit()
                    .centerInside()
                    .into(imgCarThumbnail);
        } else {
            // Cancelling stops a load started in an earlier bind of this recycled row from later
            // replacing the logo.
            Picasso.with(context).cancelRequest(imgCarThumbnail);
            imgCarThumbnail.setImageResource(R.drawable.logo_1200_600);
        }

        return view;
    }
}
