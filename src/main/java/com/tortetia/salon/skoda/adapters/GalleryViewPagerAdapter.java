/*
 * Pages through car gallery images, one ImageView per URL. updateCarsGallery swaps in a new list.
 * Because getItemPosition always answers POSITION_NONE, the pager drops every existing page on
 * each change and builds new ones through instantiateItem. The pages are the views themselves,
 * matched by identity in isViewFromObject and removed in destroyItem.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class GalleryViewPagerAdapter extends PagerAdapter {

    /**
     * Empty until updateCarsGallery is called, so the pager starts with no pages.
     */
    private List<String> carsGallery = Collections.emptyList();

    private Context context;
    private LayoutInflater inflater;

    public GalleryViewPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return carsGallery.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Replaces the list, and notifyDataSetChanged makes the pager query getCount again and, through
     * getItemPosition, rebuild the pages it has.
     */
    public void updateCarsGallery(final List<String> carsGallery) {
        this.carsGallery = carsGallery;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Without this override the pager would keep its existing pages and go on showing old
        // images after the list changes.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_gallery_item, container, false);
        ImageView imgCarGallery = ViewHolder.get(itemView, R.id.img_car_gallery);

        String imgCarUrl = carsGallery.get(position);
        // An empty or null URL leaves the image as the layout defines it. No placeholder is set in
        // that case, unlike in GalleryArrayAdapter.
        if (!TextUtils.isEmpty(imgCarUrl)) {
            Picasso.with(context)
                    .load(imgCarUrl)
                    .placeholder(R.drawable.logo_1200_600)
                    .fit()
                    .centerInside()
                    .into(imgCarGallery);
        }

        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the gallery item layout to have a LinearLayout root.
        container.removeView((LinearLayout) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Pages have no titles, so every position returns an empty string.
        return "";
    }
}
