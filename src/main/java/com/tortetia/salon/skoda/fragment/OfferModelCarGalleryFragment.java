/*
 * Shows a car model's gallery as a swipeable ViewPager with a CirclePageIndicator of dots. The
 * factory stores the entry list in the arguments, onCreate reads it back, and onCreateView gives
 * it to a GalleryViewPagerAdapter that the pager displays. The indicator is attached last, once
 * the pager has its adapter.
 */
package com.tortetia.salon.skoda.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.adapters.GalleryViewPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment wyświetlający galerię modelu
 */
public class OfferModelCarGalleryFragment extends Fragment {

    private static final String TAG = "OfferModelCarGalleryFragment";

    private static final String ARG_GALLERY = "car_gallery";

    private List<String> mCarGallery;
    private ViewPager viewPagerCarGallery;
    private CirclePageIndicator mIndicator;

    public OfferModelCarGalleryFragment() {
        // Required empty public constructor
    }

    /**
     * The list is cast to ArrayList for the Bundle, so a caller passing any other List type gets a
     * ClassCastException here.
     */
    public static OfferModelCarGalleryFragment newInstance(List<String> carGallery) {
        OfferModelCarGalleryFragment fragment = new OfferModelCarGalleryFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_GALLERY, (ArrayList<String>) carGallery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCarGallery = getArguments().getStringArrayList(ARG_GALLERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_offer_model_car_gallery, container, false);
        mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
        viewPagerCarGallery = (ViewPager)rootView.findViewById(R.id.view_pager_car_gallery);
        // The adapter is filled before being set on the pager, so the pager's first layout already
        // sees the full gallery.
        GalleryViewPagerAdapter galleryAdapter = new GalleryViewPagerAdapter(getActivity());
        galleryAdapter.updateCarsGallery(mCarGallery);
        viewPagerCarGallery.setAdapter(galleryAdapter);
        // Bound after setAdapter because the indicator draws one dot per page and reads that count
        // from the pager's adapter.
        mIndicator.setViewPager(viewPagerCarGallery);

        return rootView;
    }


}
