/*
 * Shows an offer's HTML description in a WebView and, for catalog offers, buttons to call or email
 * about it. The factory packs description, phone, email, subject and the catalog flag into the
 * arguments, onCreate copies them into fields, and onCreateView renders the page and wires the
 * buttons. The call button either dials at once or asks for the CALL_PHONE permission; the email
 * button opens a chooser of mail apps.
 */
package com.tortetia.salon.skoda.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.tortetia.salon.skoda.R;

/**
 * Fragment wyświetlający opis przywoływanego modelu auta
 */
public class OfferModelCarDescriptionFragment extends Fragment {

    private static final String TAG = "CarDescrFrag";

    private static final String ARG_DESCRIPTION = "car_description";
    private static final String ARG_PHONE = "saloon_phone";
    private static final String ARG_EMAIL = "saloon_email";
    private static final String ARG_SUBJECT = "car_subject";
    private static final String ARG_OFFER = "car_offer";
    /**
     * Request code sent with the CALL_PHONE permission request, identifying the result of that
     * request.
     */
    private static final int REQUEST_CALL_PHONE = 1;

    private String mCarDescription;
    private String mPhone;
    private String mEmail;
    private String mSubject;
    /**
     * Decides whether the call and email buttons are shown; onCreateView reads it.
     */
    private boolean isCatalogOffer;

    public OfferModelCarDescriptionFragment() {
        // Required empty public constructor
    }

    public static OfferModelCarDescriptionFragment newInstance(String carDescription, String phone, String email, String subject, boolean isCatalogOffer) {
        OfferModelCarDescriptionFragment fragment = new OfferModelCarDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DESCRIPTION, carDescription);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_SUBJECT, subject);
        args.putBoolean(ARG_OFFER, isCatalogOffer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCarDescription = getArguments().getString(ARG_DESCRIPTION);
            mPhone = getArguments().getString(ARG_PHONE);
            mEmail = getArguments().getString(ARG_EMAIL);
            mSubject = getArguments().getString(ARG_SUBJECT);
            isCatalogOffer = getArguments().getBoolean(ARG_OFFER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_offer_model_car_description, container, false);

        WebView wvCarDescription = (WebView) rootView.findViewById(R.id.wv_car_description);
        // Windows-style "\r\n" breaks become <br/> so they show as line breaks in HTML; a lone
        // "\n" is left as it is.
        mCarDescription = mCarDescription.replace("\r\n", "<br/>");
        // Every backslash is stripped before loading. The page is passed as it is, not as a URL,
        // so '#' and '%' in it stay text.
        wvCarDescription.loadDataWithBaseURL(null, mCarDescription.replace("\\",""),"text/html; charset=UTF-8", "UTF-8", null);

        View btnContainer = rootView.findViewById(R.id.buttons_container);
        // Non-catalog offers hide the whole button container, so no call or email action is
        // reachable.
        if(isCatalogOffer) {
            btnContainer.setVisibility(View.VISIBLE);
            Button btnCall = (Button) rootView.findViewById(R.id.btn_offer_call);
            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no phone number the tap does nothing.
                    if (mPhone != null) {

                        String uri;
                        // The number is checked for 0048 or +48 at its start. "123456789" dials
                        // "tel:0048123456789", while "+48123456789" is dialled unchanged.
                        if (!mPhone.startsWith("0048") && !mPhone.startsWith("+48"))
                            uri = "tel:" + "0048" + mPhone;
                        else
                            uri = "tel:" + mPhone;

                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        // ACTION_CALL dials at once and needs CALL_PHONE. Without a granted
                        // permission the tap only asks for it and places no call.
                        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        } else {
                            requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                        }

                    }
                }
            });
            Button btnEmail = (Button) rootView.findViewById(R.id.btn_offer_email);
            btnEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the
                    // subject is filled in from the arguments and the body starts empty.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.email_app)));
                }
            });
        } else {
            btnContainer.setVisibility(View.GONE);
        }
        return rootView;
    }


}
