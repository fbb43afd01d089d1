/*
 * Asks for a VIN and requests a lookup by posting a GetCarByVINEvent carrying the entered text on
 * the shared event bus. The fragment keeps no state and receives no reply itself; whatever
 * subscribes to that event does the lookup.
 */
package com.tortetia.salon.skoda.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.tortetia.salon.skoda.BaseAppCompatActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetCarByVINEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;

/**
 * Fragment umożliwiający pobranie informacji o aucie na podstawie numeru nadwozia.
 */
public class NewCarVINFragment extends Fragment {

    public NewCarVINFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so a newly created fragment always starts with an empty VIN input.
     */
    public static NewCarVINFragment newInstance() {
        NewCarVINFragment fragment = new NewCarVINFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_car_vin, container, false);

        final EditText etVIN = (EditText) rootView.findViewById(R.id.et_vin);
        Button btnVinFind = (Button) rootView.findViewById(R.id.btn_vin_find);
        btnVinFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network is checked before the input, so with no connection the host's
                // network message appears even when the input is empty; this cast requires a
                // BaseAppCompatActivity host.
                if(TortetiaUtils.isNetworkConnection(getActivity())) {
                    if (!TextUtils.isEmpty(etVIN.getText().toString())) {
                        // The text is posted as typed, with no trimming or format check; only an
                        // empty input is refused.
                        BusProvider.getInstance().post(new GetCarByVINEvent(etVIN.getText().toString()));
                    } else {
                        etVIN.setError(getString(R.string.error_et_new_car_vin_field_required));
                    }
                }else {
                    ((BaseAppCompatActivity) getActivity()).showNetworkMessage(getActivity());
                }
            }
        });

        return rootView;
    }

}
