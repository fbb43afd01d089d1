/*
 * Binds a list of promotions to rows that each show a title and an optional image. Until
 * updatePromotions supplies a list, the list is empty, and rows are filled from the current list
 * on demand.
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
import com.tortetia.salon.skoda.api.model.Promotion;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Promotion list showing each promotion's title and image.
 */
public class PromotionsBaseAdapter extends BaseAdapter {

    /**
     * Starts empty instead of null, so the list view sees zero rows before any data arrives.
     */
    private List<Promotion> promotions = Collections.emptyList();

    private final Context context;

    public PromotionsBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the given list object itself, not a copy, and asks the view to redraw. A null
     * argument would make getCount fail when it calls size.
     */
    public void updatePromotions(List<Promotion> fetchedPromotions) {
        this.promotions = fetchedPromotions;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Promotion getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they do not stay stable when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;

        // Recycled rows are reused; a row is inflated only when the list view has none to give.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row_promotions, parent, false);
        }

        TextView tvTitle = ViewHolder.get(view, R.id.tv_promotion_title);
        ImageView imgPromotion = ViewHolder.get(view, R.id.img_promotion);

        Promotion promotion = getItem(position);
        tvTitle.setText(promotion.getTitle());
        // An empty image URL hides the image, as on the promotion's own screen.
        if (promotion.getImage() != null && !promotion.getImage().isEmpty()) {
            // Visibility is made visible again because a reused row may still be hidden from a
            // promotion with no image.
            imgPromotion.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(promotion.getImage())
                    .placeholder(R.drawable.img_logoforceimage)
                    .fit()
                    .centerInside()
                    .into(imgPromotion);
        } else {
            imgPromotion.setVisibility(View.GONE);
        }

        return view;
    }
}
