/*
 * Fragment screen where the user picks a location from a spinner, a date from a calendar and an
 * hour from a list fetched for that car, location and date, then posts a test-drive order. It
 * talks to the rest of the app only through the Otto bus: a date pick posts a
 * GetTestdriveHoursEvent, and a later SetTestDriveHoursEvent fills the hours list. That reply
 * reaches the fragment only while it is registered, between onResume and onPause. The selection
 * state in sDate, sHour and hours is reset whenever the location or date changes. An order is
 * posted only when both a date and an hour are set.
 */
package com.tortetia.salon.skoda.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tortetia.salon.skoda.BaseAppCompatActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.adapters.LocationsArrayAdapter;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetTestdriveHoursEvent;
import com.tortetia.salon.skoda.eventBus.event.OrderTestDriveEvent;
import com.tortetia.salon.skoda.eventBus.event.SetTestDriveHoursEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.rey.material.widget.Spinner;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Lets the user pick a location, date and hour and order a test drive of a car model.
 */
public class OfferModelCarTestDriveFragment extends Fragment {

    private static final String TAG = "CarTestDriveFragment";

    private static final String ARG_DEFAULT_ID_LOCATION = "defaultIdLocation";

    private static final String ARG_LOCATIONS = "locations";

    private static final String ARG_ID_CAR = "idCar";

    private MaterialCalendarView mCalendarView;

    private Spinner mSpinnerLocation;

    private Button btnHours;

    private Button btnTestDriveOrder;

    /**
     * Location id to preselect, read from the arguments and also the starting value of idLocation.
     */
    private Long defaultIdLocation;

    private Long idCar;

    /**
     * Spinner's current Location object, set to the first list entry in onCreateView and replaced
     * on each spinner selection.
     */
    private Location location;

    private List<Location> locations;

    /**
     * Location id sent with both the hours request and the order; it starts as defaultIdLocation
     * and then follows the spinner.
     */
    private long idLocation;

    /**
     * Hours offered for the selected date, filled by onTestDriveHoursEvent; it is null until the
     * reply arrives and again after a location or date change.
     */
    private List<String> hours;

    /**
     * Selected date as yyyy-MM-dd text, or null while no date is chosen; the hour and order
     * buttons both check it.
     */
    private String sDate = null;

    /**
     * Hour picked from the hours dialog, null until the user chooses one.
     */
    private String sHour = null;

    public OfferModelCarTestDriveFragment() {
    }

    /**
     * @param defaultIdLoc id of default location.
     * @param locList      list of locations.
     * @param idCar        id of the car.
     * @return A new instance of fragment OfferModelCarTestDriveFragment.
     */
    public static OfferModelCarTestDriveFragment newInstance(Long defaultIdLoc, ArrayList<Location> locList, Long idCar) {
        OfferModelCarTestDriveFragment fragment = new OfferModelCarTestDriveFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive, so a null defaultIdLoc or idCar throws NullPointerException
        // here when the Long is unboxed.
        args.putLong(ARG_DEFAULT_ID_LOCATION, defaultIdLoc);
        // The list travels as parcelables, so Location objects must be Parcelable to be stored in
        // the arguments.
        args.putParcelableArrayList(ARG_LOCATIONS, locList);
        args.putLong(ARG_ID_CAR, idCar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location list, car id and default location arrive only through arguments, so the
        // fragment has to be created with newInstance to get them.
        if (getArguments() != null) {
            defaultIdLocation = getArguments().getLong(ARG_DEFAULT_ID_LOCATION);
            locations = getArguments().getParcelableArrayList(ARG_LOCATIONS);
            idCar = getArguments().getLong(ARG_ID_CAR);

            idLocation = defaultIdLocation;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_offer_model_car_test_drive, container, false);

        mCalendarView = (MaterialCalendarView) rootView.findViewById(R.id.calendarView);
        mSpinnerLocation = (Spinner) rootView.findViewById(R.id.spinner_location);
        btnHours = (Button) rootView.findViewById(R.id.btn_test_drive_hour);
        btnTestDriveOrder = (Button) rootView.findViewById(R.id.btn_test_drive_order);

        //init
        LocationsArrayAdapter adapter = new LocationsArrayAdapter(getActivity(), R.layout.list_row_spinner_locations, locations);
        mSpinnerLocation.setAdapter(adapter);
        // A new location makes the chosen date and hour meaningless, because hours are requested
        // per location, so all three are cleared and the button label goes back to its
        // placeholder.
        mSpinnerLocation.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                location = (Location) parent.getAdapter().getItem(position);
                idLocation = location.getIdLocation();
                mCalendarView.clearSelection(); //clear selected date
                sHour = null; //if someone select new location then clear selected hour and date
                hours = null;
                sDate = null;
                btnHours.setText("Godzina");

            }
        });
        // Fall back to the first location, then move the spinner to the entry whose id equals
        // defaultIdLocation; if several match, the loop keeps going and the last match wins.
        if (locations != null && locations.size() > 0) {
            location = locations.get(0);
        }

        for (int i = 0; i < locations.size(); i++) {
            if (defaultIdLocation == locations.get(i).getIdLocation())
                mSpinnerLocation.setSelection(i);
        }

        // The earliest selectable day is tomorrow, today plus one day, so a drive cannot be booked
        // for the current day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        mCalendarView.state().edit().setMinimumDate(c).commit();

        //action Events----------------------------------------------------------------------------
        mCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
                // Without a network the calendar selection is undone, but sDate keeps its previous
                // value and no hours request is sent.
                if (!TortetiaUtils.isNetworkConnection(getActivity())) {
                    ((BaseAppCompatActivity) getActivity()).showNetworkMessage(getActivity());
                    widget.clearSelection();
                } else {
                    // Dates are stored and sent as a four-digit year, month and day joined by
                    // hyphens.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sDate = sdf.format(date.getDate());
                    // The hours come back later in onTestDriveHoursEvent. Until then none are
                    // offered, so no hour of the previous date can be picked.
                    hours = null;
                    // The request carries car, location and date; the answer comes back separately
                    // as a SetTestDriveHoursEvent handled below.
                    BusProvider.getInstance().post(new GetTestdriveHoursEvent(idCar, idLocation, sdf.format(date.getDate())));
                    Log.e(TAG, sdf.format(date.getDate()));
                    sHour = null; //if someone select new date then clear selected hour
                    btnHours.setText("Godzina");
                }
            }
        });


        btnHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!TortetiaUtils.isNetworkConnection(getActivity())) {
                    ((BaseAppCompatActivity) getActivity()).showNetworkMessage(getActivity());
                } else {

                    // A missing or empty list leads to the error dialog instead. Its text
                    // separates "no date chosen" from "no hours for this date", and the second
                    // text also appears if a date is set but the reply has not arrived yet.
                    if (hours != null && hours.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Wybierz godzinę");

                        // Picking an entry stores that hour in sHour and writes it onto the
                        // clicked button.
                        builder.setItems(hours.toArray(new CharSequence[hours.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ((Button) v).setText("Wybrana godzina:" + hours.get(which));
                                sHour = hours.get(which);
                            }
                        });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                        builder.setTitle("Wystąpił błąd");
                        if (sDate == null)
                            builder.setMessage("Proszę wybrać datę z kalendarza.");
                        else
                            builder.setMessage("W tym dniu jazda próbna dla tego modelu jest niedostępna.");
                        builder.setNegativeButton("Anuluj", null);
                        builder.show();
                    }
                }
            }
        });

        btnTestDriveOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order (network, date, then hour), and only when all pass is the
                // order posted.
                if (!TortetiaUtils.isNetworkConnection(getActivity())) {
                    ((BaseAppCompatActivity) getActivity()).showNetworkMessage(getActivity());
                    return;
                }

                if (sDate == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Wystąpił błąd");
                    builder.setMessage("Proszę wybrać datę z kalendarza");
                    builder.setNegativeButton("Zamknij", null);
                    builder.show();
                } else if (sHour == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Wystąpił błąd");
                    builder.setMessage("Proszę wybrać godzinę");
                    builder.setNegativeButton("Zamknij", null);
                    builder.show();
                } else {
                    // The event carries the location id, car id, date text and hour text.
                    BusProvider.getInstance().post(new OrderTestDriveEvent(idLocation, idCar, sDate, sHour));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the fragment is resumed, so an hours reply posted while it
        // is paused is not delivered and hours stays null.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }


    @Subscribe
    public void onTestDriveHoursEvent(SetTestDriveHoursEvent event) {
        // Replaces the list with the times from the reply; the hour button reads it on its next
        // click.
        hours = event.getTimes();

    }
}
