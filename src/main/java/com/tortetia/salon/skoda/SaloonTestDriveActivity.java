/*
 * Books a test drive through a chain of choices: location, then car, then a date no earlier than
 * tomorrow, then an hour, and finally the order. Locations and the user arrive over the Otto bus.
 * onResume posts GetLocationsEvent, the locations response posts GetUserEvent, and the user
 * response selects the user's location once. Cars come from the catalog API. Hours are fetched for
 * each location, car and date. The chosen values mLocation, mSaloonCar, sDate, sHour and hours are
 * shared by all listeners and callbacks. Changing location or car clears the date, the hour and
 * the fetched hours, because the available hours depend on all three.
 */
package com.tortetia.salon.skoda;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tortetia.salon.skoda.adapters.CatalogArrayAdapter;
import com.tortetia.salon.skoda.adapters.LocationsArrayAdapter;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.SaloonCatalog;
import com.tortetia.salon.skoda.api.response.TestDriveBooking;
import com.tortetia.salon.skoda.api.response.TestDriveDates;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.rey.material.widget.Spinner;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaloonTestDriveActivity extends BaseAppCompatActivity {

    private static final String TAG = "SaloonTestDrive";

    /**
     * Both lists are kept so that onSaveInstanceState can store them and onRestoreInstanceState
     * can rebuild the spinners without waiting for the network.
     */
    private List<Location> locations;
    private List<SaloonCar> saloonCatalogCars;
    /**
     * Current spinner picks. They stay null until a list arrives or an item is chosen, and hours
     * are only requested when both are set.
     */
    private Location mLocation = null;
    private SaloonCar mSaloonCar = null;


    private ProgressStandardHelper progressHelper;
    private MaterialCalendarView mCalendarView;
    private Spinner mSpinnerLocation;
    private Spinner mSpinnerCar;
    private Button btnHours;

    private LocationsArrayAdapter locationAdapter;
    private CatalogArrayAdapter catalogAdapter;

    /**
     * sDate uses the yyyy-MM-dd format from the calendar listener. sHour is one entry of hours,
     * chosen in the hour dialog. The order needs both.
     */
    private String sDate = null;
    private String sHour = null;

    /**
     * Starts true and turns false once the user's location is found in the list, so later user
     * responses no longer move the location spinner.
     */
    private boolean setToDefaultLocation = true;

    /**
     * Times returned for the current location, car and date. Any spinner change sets it back to
     * null.
     */
    private List<String> hours;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon_test_drive);

        progressHelper = new ProgressStandardHelper(this, true, true);

        mSpinnerLocation = (Spinner) findViewById(R.id.spinner_location);

        mSpinnerCar = (Spinner) findViewById(R.id.spinner_car);

        // This listener, like the car listener, uses mCalendarView and btnHours, which are
        // assigned further down in onCreate. That works because both spinners only get adapters
        // after onCreate returns, in restore or on the main thread from responses.
        mSpinnerLocation.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                // Available hours depend on the location, so the date, the hour and the fetched
                // times are dropped and the button label is reset.
                mLocation = (Location) parent.getAdapter().getItem(position);
                mCalendarView.clearSelection();
                sHour = null;
                hours = null;
                sDate = null;
                btnHours.setText("Godzina");
            }
        });



        // The catalog result is delivered on the main thread after onCreate finishes, so the car
        // spinner is set up then.
        doGetCatalog();

        mSpinnerCar.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner parent, View view, int position, long id) {
                mSaloonCar = (SaloonCar) parent.getAdapter().getItem(position);
                mCalendarView.clearSelection();
                sHour = null;
                hours = null;
                sDate = null;
                btnHours.setText("Godzina");
             }
        });

        // The minimum date is today plus one day, so the current day cannot be picked. On the last
        // day of a month, Calendar.add rolls over to the first day of the next month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        mCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        mCalendarView.state().edit().setMinimumDate(c).commit();
        mCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {

                // When offline the new date is not taken, the calendar selection is cleared and no
                // request is made.
                if (!TortetiaUtils.isNetworkConnection(SaloonTestDriveActivity.this)) {
                    showNetworkMessage(SaloonTestDriveActivity.this);
                    widget.clearSelection();
                } else {
                    // The format gives a four-digit year, a two-digit month and a two-digit day
                    // joined by hyphens. The server call and the booking string both use this
                    // value.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                    sDate = sdf.format(date.getDate());
                    // A new date makes any chosen hour invalid, so the user has to pick again from
                    // the new times.
                    sHour = null;
                    btnHours.setText("Godzina");

                    // Hours are requested only when both picks exist and have positive ids.
                    // Otherwise hours keeps its old value, which is null after any spinner change.
                    if (mLocation!=null && mLocation.getIdLocation()>0 && mSaloonCar!=null && mSaloonCar.getIdCar()>0){
                        doGetTestDriveDates(mLocation.getIdLocation(), mSaloonCar.getIdCar(), sDate);
                    }



                }

            }
        });

        btnHours = (Button) findViewById(R.id.btn_test_drive_hour);
        btnHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (!TortetiaUtils.isNetworkConnection(SaloonTestDriveActivity.this)) {
                    showNetworkMessage(SaloonTestDriveActivity.this);
                } else {


                    // The dialog lists the fetched times. Tapping one stores it in sHour and shows
                    // it on the button.
                    if (hours != null && hours.size() > 0) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(SaloonTestDriveActivity.this);
                        builder.setTitle("Wybierz godzinę");
                        builder.setItems(hours.toArray(new CharSequence[hours.size()]),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((Button) v).setText("Wybrana godzina:" + hours.get(which));
                                        sHour = hours.get(which);
                                    }
                                });
                        builder.show();


                    } else {

                        // Reached when hours is null or empty. With no date the user is asked to
                        // pick one. With a date, the unavailable message is shown for an empty
                        // response, for a request still in progress, or for one that was never
                        // sent.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SaloonTestDriveActivity.this, R.style.AppCompatAlertDialogStyle);

                        builder.setTitle("Wystąpił błąd");
                        if (sDate == null) {
                            builder.setMessage("Proszę wybrać datę z kalendarza.");
                        } else {
                            builder.setMessage("W tym dniu jazda próbna dla tego modelu jest niedostępna.");
                        }


                        builder.setNegativeButton("Anuluj", null);
                        builder.show();
                    }
                }
            }
        });

        Button btnOrder = (Button) findViewById(R.id.btn_test_drive_order);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!TortetiaUtils.isNetworkConnection(SaloonTestDriveActivity.this)) {
                    showNetworkMessage(SaloonTestDriveActivity.this);
                } else {


                    // The date is checked before the hour. sHour can only be set from the hour
                    // dialog, so a set hour means times were loaded.
                    if (sDate == null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                SaloonTestDriveActivity.this, R.style.AppCompatAlertDialogStyle);

                        builder.setTitle("Wystąpił błąd");
                        builder.setMessage("Proszę wybrać datę z kalendarza");
                        builder.setNegativeButton("Zamknij", null);
                        builder.show();

                    } else {


                        if (sHour == null) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SaloonTestDriveActivity.this, R.style.AppCompatAlertDialogStyle);
                            builder.setTitle("Wystąpił błąd");
                            builder.setMessage("Proszę wybrać godzinę");
                            builder.setNegativeButton("Zamknij", null);
                            builder.show();

                        } else {

                            // The booking time is sDate and sHour joined by a single space. Without
                            // the user yet, it is asked for again and the order must be repeated.
                            if (user != null) {
                                doOrderTestDrive(user.getIdUser(), mLocation.getIdLocation(), mSaloonCar.getIdCar(), sDate + " " + sHour);
                            } else {
                                Toast.makeText(SaloonTestDriveActivity.this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
                                // The response comes back in onResponseUserEvent and sets user, so
                                // the next tap on the order button can go through.
                                BusProvider.getInstance().post(new GetUserEvent());
                            }
                        }

                    }
                }
            }

        });


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The casts need both lists to be ArrayList instances at runtime, otherwise a
        // ClassCastException is thrown. A list that was never loaded is stored as null.
        outState.putParcelableArrayList("locations", (ArrayList<Location>) locations);
        outState.putParcelableArrayList("saloonCatalogCars", (ArrayList<SaloonCar>) saloonCatalogCars);

        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the spinner adapters from the saved lists when none is set yet. The network
     * responses then leave these adapters in place. A list not loaded before the save is left to
     * its response.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        locations = savedInstanceState.getParcelableArrayList("locations");
        saloonCatalogCars = savedInstanceState.getParcelableArrayList("saloonCatalogCars");

        // The check on the adapter keeps a spinner that already has an adapter as it is.
        if (locations != null && mSpinnerLocation.getAdapter() == null) {

            locationAdapter = new LocationsArrayAdapter(this,
                    R.layout.list_row_spinner_locations,
                    locations);
            locationAdapter.setDropDownViewResource(R.layout.list_row_spinner_locations);
            mSpinnerLocation.setAdapter(locationAdapter);
        }

        if (saloonCatalogCars != null && mSpinnerCar.getAdapter() == null) {

            catalogAdapter = new CatalogArrayAdapter(this,
                    R.layout.list_row_spinner_catalog_car,
                    saloonCatalogCars);
            catalogAdapter.setDropDownViewResource(R.layout.list_row_spinner_locations);
            mSpinnerCar.setAdapter(catalogAdapter);


        }

        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the @Subscribe methods only
        // receive events while the activity is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, after registration in onStart, so the response can reach
        // onResponseLocationsEvent. Each time it also leads to a new GetUserEvent.
        BusProvider.getInstance().post(new GetLocationsEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Sends the booking and reports the result through progressHelper. onCompleted is empty, so
     * onNext or onError must always call onComplete.
     */
    private void doOrderTestDrive(Long idUser, Long idLocation, Long idCar, String bookingTime) {

        progressHelper.start();
        // The API takes car, user, booking time and location in that order, which differs from
        // this method's parameter order.
        subscriptions.add(apiService
                .testDriveBooking(idCar, idUser, bookingTime, idLocation)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TestDriveBooking>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "doOrderTestDrive" + e.getMessage());
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(TestDriveBooking testDriveBooking) {

                        // When errors are returned, only the first one is shown. Otherwise the
                        // confirmation string is shown.
                        if (testDriveBooking.getErrors().size() > 0) {
                            progressHelper.showMessage(testDriveBooking.getErrors().get(0));
                            progressHelper.onComplete();
                        } else {
                            progressHelper.showMessage(getString(R.string.prompt_test_drive_confirmation));
                            progressHelper.onComplete();
                        }


                    }
                }));
    }


    /**
     * Loads the car catalog. It builds the car adapter only when restore has not already set one,
     * and it defaults mSaloonCar to the first car.
     */
    private void doGetCatalog() {

        progressHelper.start();
        subscriptions.add(apiService
                .saloonCatalog()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SaloonCatalog>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable e) {

                        Log.e(TAG, "doGetCatalog" + e.getMessage());
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(SaloonCatalog saloonCatalog) {

                        if (saloonCatalog.getErrors().size() > 0) {
                            progressHelper.showMessage(saloonCatalog.getErrors().get(0));
                            progressHelper.onComplete();
                        } else {
                            // The list is kept even when the adapter already exists, so a later
                            // save stores the newest catalog.
                            saloonCatalogCars = saloonCatalog.getCars();
                            if (mSpinnerCar.getAdapter() == null) {

                                catalogAdapter = new CatalogArrayAdapter(SaloonTestDriveActivity.this,
                                        R.layout.list_row_spinner_catalog_car, saloonCatalog.getCars());
                                catalogAdapter.setDropDownViewResource(R.layout.list_row_spinner_locations);
                                mSpinnerCar.setAdapter(catalogAdapter);

                                // With an empty or null list mSaloonCar stays null, and no hours
                                // will be requested until a car is picked.
                                if (saloonCatalog.getCars()!=null && saloonCatalog.getCars().size()>0){

                                    mSaloonCar = saloonCatalog.getCars().get(0);

                                }

                            }
                            // Only the success path hides the progress here. The error paths call
                            // onComplete instead.
                            progressHelper.hide();
                        }


                    }
                }));

    }

    /**
     * Fetches the free times for one location, car and date. It checks the network again, since it
     * can be reached from the calendar listener.
     */
    private void doGetTestDriveDates(Long idLocation, Long idCar, String date) {

        if (!TortetiaUtils.isNetworkConnection(this)) {
            showNetworkMessage(this);
        } else {

            progressHelper.start();
            subscriptions.add(apiService
                    .testDriveDates(idLocation, idCar, date)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<TestDriveDates>() {
                        @Override
                        public final void onCompleted() {

                        }

                        @Override
                        public final void onError(Throwable e) {

                            Log.e(TAG, String.valueOf(e.getMessage()));
                            progressHelper.showMessage(e.getMessage());
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(TestDriveDates testDriveDates) {

                            Log.v(TAG, "Daty:" + testDriveDates.getTimes().size());
                            // When errors are returned, the first one is shown and hours keeps its
                            // previous value.
                            if (testDriveDates.getErrors().size() > 0) {
                                progressHelper.showMessage(testDriveDates.getErrors().get(0));
                                progressHelper.onComplete();
                            } else {
                                progressHelper.hide();
                                progressHelper.onComplete();

                                Log.e(TAG, "godziny" + testDriveDates.getTimes().size());

                                // The new times replace hours, which the hour button reads the
                                // next time it is clicked.
                                hours = testDriveDates.getTimes();


                            }


                        }
                    }));
        }

    }

    /**
     * Stores the locations. On the first non-empty list it also selects the first location and
     * builds the adapter. Any non-null list, even an empty one, then triggers a request for the
     * user.
     */
    @Subscribe
    public void onResponseLocationsEvent(ResponseLocationsEvent event) {

        locations = event.getLocations();
        if (locations!=null){

            // The adapter is built only once, so a response after resume does not reset a location
            // the user has chosen.
            if (mSpinnerLocation.getAdapter() == null && locations != null && locations.size()>0) {

                mLocation = locations.get(0);
                LocationsArrayAdapter adapter = new LocationsArrayAdapter(this,
                        R.layout.list_row_spinner_locations, event.getLocations());
                adapter.setDropDownViewResource(R.layout.list_row_spinner_locations);
                mSpinnerLocation.setAdapter(adapter);
            }
            BusProvider.getInstance().post(new GetUserEvent());
        }


    }

    /**
     * Stores the user. While setToDefaultLocation is true, it searches locations for the user's
     * idLocation.
     */
    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent){

        user = responeUserEvent.getUser();

        if (user!=null && setToDefaultLocation) {

            // The loop does not stop at a match. If several entries match, the last one is the one
            // selected. The flag stops any later response from changing the selection.
            for (int i = 0; i < locations.size(); i++) {

                    if (user.getIdLocation() == locations.get(i).getIdLocation()) {

                        mLocation = locations.get(i);
                        mSpinnerLocation.setSelection(i);
                        setToDefaultLocation = false;
                    }
            }
        }

    }
}
