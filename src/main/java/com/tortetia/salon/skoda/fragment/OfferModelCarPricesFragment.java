package com.tortetia.salon.skoda.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.adapters.PriceArrayAdapter;
import com.tortetia.salon.skoda.api.model.Price;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment wyświetlający cenniki modelu
 */
public class OfferModelCarPricesFragment extends Fragment {

    private static final String ARG_PRICES = "car_prices";

    private List<Price> mCarPrices;

    public OfferModelCarPricesFragment() {
        // Required empty public constructor
    }

    /**
     * The list is cast to ArrayList for the Bundle, so callers must pass an ArrayList.
     */
    public static OfferModelCarPricesFragment newInstance(List<Price> carPrices) {
        OfferModelCarPricesFragment fragment = new OfferModelCarPricesFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PRICES, (ArrayList<Price>) carPrices);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCarPrices = getArguments().getParcelableArrayList(ARG_PRICES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_offer_model_car_prices, container, false);

        ListView lvPrices = (ListView) rootView.findViewById(R.id.list_prices);
        // A car without prices shows an empty list.
        if (mCarPrices == null)
            mCarPrices = new ArrayList<>();
        lvPrices.setAdapter(new PriceArrayAdapter(getActivity(), R.layout.list_row_offer_model_car_prices, mCarPrices));
        lvPrices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The price file is opened by whatever app views its URL (browser, PDF viewer).
                Price price = (Price) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(price.getSrc())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(price.getSrc())));
                }
            }
        });

        return rootView;
    }
}
