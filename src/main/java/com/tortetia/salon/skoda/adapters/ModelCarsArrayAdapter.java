/*
 * Backs a spinner of car models. The closed view and the drop-down entries both inflate
 * list_row_spinner_model_cars and show only the model's name. The resource id passed to the
 * constructor goes to ArrayAdapter, while the layout used for rows is fixed here.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.ModelCar;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class ModelCarsArrayAdapter extends ArrayAdapter<ModelCar> {

    public ModelCarsArrayAdapter(Context context, int textViewResourceId, List<ModelCar> modelCars) {
        super(context, textViewResourceId, modelCars);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_model_cars, parent, false);
        }

        TextView tvModel = ViewHolder.get(view, R.id.tv_model_car);
        ModelCar modelCar = getItem(position);
        // The name is set on every bind, so a recycled row shows the current model.
        tvModel.setText(modelCar.getName());

        return view;
    }

    /**
     * Drop-down entries are built the same way as the closed spinner's view.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spinner_model_cars, parent, false);
        }

        TextView tvModel = ViewHolder.get(view, R.id.tv_model_car);
        ModelCar modelCar = getItem(position);
        tvModel.setText(modelCar.getName());

        // The model's TextView, not the inflated row, is returned as the drop-down entry.
        return tvModel;
    }
}
