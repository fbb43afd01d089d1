/*
 * Shows car gallery image URLs as list rows, loading each one into an image with Picasso. The
 * constructor hands the URLs to ArrayAdapter, which holds them. getView inflates or reuses a row,
 * then either starts a load or resets the image to the logo placeholder.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GalleryArrayAdapter extends ArrayAdapter<String> {

    public GalleryArrayAdapter(Context context, int textViewResourceId, List<String> carGallery) {
        super(context, textViewResourceId, carGallery);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_offer_model_car_gallery, parent, false);
        }
        ImageView imgCarGallery = ViewHolder.get(convertView, R.id.img_car_gallery);

        String imgCarUrl = getItem(position);
        // A null or empty URL shows the placeholder, so a recycled row drops what it last showed.
        if (!TextUtils.isEmpty(imgCarUrl)) {
            // Loading into a reused ImageView replaces any request still pending for it, and the
            // logo shows until the new image arrives. fit and centerInside scale the image to the
            // view without cropping.
            Picasso.with(getContext())
                    .load(imgCarUrl)
                    .placeholder(R.drawable.logo_1200_600)
                    .fit()
                    .centerInside()
                    .into(imgCarGallery);
        } else {
            // Cancelling first keeps an earlier load for this recycled row from replacing the
            // placeholder when it finishes.
            Picasso.with(getContext()).cancelRequest(imgCarGallery);
            imgCarGallery.setImageResource(R.drawable.logo_1200_600);
        }

        return convertView;
    }
}
