/*
 * Shows one car offer as a screen with four tab buttons that swap fragments in a single container,
 * or, for a non-catalog offer, turns the last two buttons into an email request and a call to the
 * salon. The field lastFragmentId records the highlighted tab, and every tab switch goes through
 * setViewChange, which repaints the buttons and updates it. Salon locations and the current user
 * are requested on the event bus in onResume and arrive through the two response subscribers; the
 * contact lookups and the test-drive tab read those fields. Test-drive hours and bookings
 * requested on the bus run as API calls on a new thread, with results handled on the main thread.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.TestDriveBooking;
import com.tortetia.salon.skoda.api.response.TestDriveDates;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetTestdriveHoursEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.OrderTestDriveEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.eventBus.event.SetTestDriveHoursEvent;
import com.tortetia.salon.skoda.fragment.OfferModelCarDescriptionFragment;
import com.tortetia.salon.skoda.fragment.OfferModelCarGalleryFragment;
import com.tortetia.salon.skoda.fragment.OfferModelCarPricesFragment;
import com.tortetia.salon.skoda.fragment.OfferModelCarTestDriveFragment;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaloonOfferCarActivity extends BaseAppCompatActivity {

    private static final String TAG = "SaloonOffer";
    /**
     * Tab ids 1 to 4 are stored in lastFragmentId and matched in showFragment and setViewChange;
     * any other value, such as 0, matches no case there.
     */
    private static final int FRAGMENT_GALLERY = 1;
    private static final int FRAGMENT_DESCR = 2;
    private static final int FRAGMENT_PRICES = 3;
    private static final int FRAGMENT_TEST_DRIVE = 4;
    /**
     * Request codes passed to ActivityCompat.requestPermissions for the storage pair and for the
     * phone call.
     */
    private static final int REQUEST_READ_WRITE = 5;
    private static final int REQUEST_CALL_PHONE = 6;
    private Button btnCarGallery;
    private Button btnCarDescription;
    private Button btnCarPrices;
    private Button btnCarTestDrive;
    private SaloonCar saloonCar;
    /**
     * Defaults to true when the extra is absent, and decides whether the prices and test-drive
     * buttons open tabs or send an email and place a call.
     */
    private boolean isCatalogOffer;
    private boolean isUsedCars;
    /**
     * Subject prefix for the offer email; doSendEmail appends " - " and the car name to it.
     */
    private String subject;
    /**
     * Id of the tab whose button is highlighted; it changes only through setViewChange and
     * onRestoreInstanceState.
     */
    private int lastFragmentId;
    /**
     * Both stay null until a bus response or a restored bundle sets them, so every reader must
     * handle the gap.
     */
    private ArrayList<Location> locations;
    private User user;
    /**
     * Shared by both network handlers below to show a progress indicator and then a message or a
     * hidden state.
     */
    private ProgressStandardHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon_offer_car);

        progressHelper = new ProgressStandardHelper(this, true, true);

        // saloonCar must be present: the gallery is built from it at once, and every tab and
        // action reads it.
        saloonCar = getIntent().getParcelableExtra("saloonCar");
        isCatalogOffer = getIntent().getBooleanExtra("isCatalogOffer", true);
        isUsedCars = getIntent().getBooleanExtra("isUsedCars", false);
        subject = getIntent().getStringExtra("emailSubject");

        // The gallery is the starting tab, and lastFragmentId must match the fragment shown here.
        // A recreated screen shows its saved tab instead, in onRestoreInstanceState.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.offer_model_car_fragment_container,
                    OfferModelCarGalleryFragment.newInstance(saloonCar.getGallery())).commit();
        }
        lastFragmentId = FRAGMENT_GALLERY;
        btnCarGallery = (Button) findViewById(R.id.btn_offer_model_car_gallery);
        btnCarGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tab that is already active does nothing, so the same fragment is not
                // replaced by a fresh copy.
                if (lastFragmentId != FRAGMENT_GALLERY) {
                    setViewChange(lastFragmentId, FRAGMENT_GALLERY);
                    getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                            OfferModelCarGalleryFragment.newInstance(saloonCar.getGallery())).commit();
                }
            }
        });
        btnCarDescription = (Button) findViewById(R.id.btn_offer_model_car_description);
        btnCarDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastFragmentId != FRAGMENT_DESCR) {
                    setViewChange(lastFragmentId, FRAGMENT_DESCR);
                    // Phone and email are resolved at click time from locations and user, so they
                    // come out as empty strings while locations is still null. The subject is the
                    // email_car_offer string, a space and the car name.
                    getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                            OfferModelCarDescriptionFragment.newInstance(saloonCar.getDescription(), getDefaultLocationPhone(),
                                    getDefaultLocationEmail(), (getString(R.string.email_car_offer) + " " + saloonCar.getName()), isCatalogOffer)).commit();
                }
            }
        });
        btnCarPrices = (Button) findViewById(R.id.btn_offer_model_car_prices);
        if (isCatalogOffer) {
            btnCarPrices.setEnabled(true);
            btnCarPrices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastFragmentId != FRAGMENT_PRICES) {
                        // Both storage permissions must already be granted. Otherwise only the
                        // request is made, the tab and highlight stay unchanged, and the user has
                        // to tap again after granting.
                        if (ContextCompat.checkSelfPermission(SaloonOfferCarActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(SaloonOfferCarActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                ) {
                            setViewChange(lastFragmentId, FRAGMENT_PRICES);
                            getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                                    OfferModelCarPricesFragment.newInstance(saloonCar.getPrices())).commit();
                        } else {
                            ActivityCompat.requestPermissions(SaloonOfferCarActivity.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_WRITE);

                        }

                    }
                }
            });
        } else {
            // For a non-catalog offer this button is relabelled and re-iconed, and it sends an
            // enquiry email instead of opening the price list.
            btnCarPrices.setText(getString(R.string.btn_offer_model_car_request));
            btnCarPrices.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_zapytaj, 0, 0);
            btnCarPrices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSendEmail(subject, saloonCar.getName(), saloonCar.getOtomoto_url());
                }
            });

        }
        btnCarTestDrive = (Button) findViewById(R.id.btn_offer_model_car_test_drive);
        if (isCatalogOffer) {
            btnCarTestDrive.setEnabled(true);
            btnCarTestDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastFragmentId != FRAGMENT_TEST_DRIVE) {
                        setViewChange(lastFragmentId, FRAGMENT_TEST_DRIVE);
                        // Building this fragment reads user.getIdLocation(), so it relies on the
                        // user having been delivered by onResponseUserEvent or restored from the
                        // bundle.
                        getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                                OfferModelCarTestDriveFragment.newInstance(user.getIdLocation(),
                                        locations, saloonCar.getIdCar())).commit();
                    }
                }
            });
        } else {
            // For a non-catalog offer this button becomes a call button that dials the salon
            // through doCallSaloon.
            btnCarTestDrive.setText(getString(R.string.btn_offer_model_car_call));
            btnCarTestDrive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_zadzwon_green, 0, 0);
            btnCarTestDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCallSaloon();
                }
            });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (resultCode) {
                case REQUEST_READ_WRITE:
                    setViewChange(lastFragmentId, FRAGMENT_PRICES);
                    getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                            OfferModelCarPricesFragment.newInstance(saloonCar.getPrices())).commit();
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart and removal in onStop mean subscribers get events only while the
        // screen is started; onResume asks again on each return.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These requests are answered asynchronously through onResponseLocationsEvent and
        // onResponseUserEvent, so locations and user are not set when onResume returns.
        BusProvider.getInstance().post(new GetLocationsEvent());
        BusProvider.getInstance().post(new GetUserEvent());
        // isUsedCars is checked first, so a used-car offer gets the used-cars title even when
        // isCatalogOffer is true.
        if (isUsedCars) {
            setCustomTitle(getString(R.string.label_cars_used));
        } else if (isCatalogOffer) {
            setCustomTitle(getString(R.string.label_cars_activity));
        } else {
            setCustomTitle(getString(R.string.label_cars_available));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads the intent again on recreation, and these values then overwrite those
        // fields in onRestoreInstanceState. Saving locations and user lets the test-drive tab be
        // rebuilt before the bus answers.
        outState.putInt("lastFragmentId", lastFragmentId);
        outState.putParcelable("saloonCar", saloonCar);
        outState.putBoolean("isCatalogOffer", isCatalogOffer);
        outState.putBoolean("isUsedCars", isUsedCars);
        outState.putString("subject", subject);
        outState.putParcelableArrayList("locations", locations);
        outState.putParcelable("user", user);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // getInt gives 0 for a missing key, and showFragment ignores 0.
        lastFragmentId = savedInstanceState.getInt("lastFragmentId");
        saloonCar = savedInstanceState.getParcelable("saloonCar");
        isCatalogOffer = savedInstanceState.getBoolean("isCatalogOffer");
        isUsedCars = savedInstanceState.getBoolean("isUsedCars");
        subject = savedInstanceState.getString("subject");
        locations = savedInstanceState.getParcelableArrayList("locations");
        user = savedInstanceState.getParcelable("user");

        // This replaces whatever fragment the fragment manager brought back during onCreate with a
        // fresh one for the saved tab, and restyles the buttons to match it.
        showFragment(lastFragmentId);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the saved tab after recreation, using the same fragment arguments as the click
     * handlers. Each case treats the gallery as the previous tab when restyling buttons.
     */
    private void showFragment(int lastFragmentId) {
        switch (lastFragmentId) {
            case FRAGMENT_GALLERY:
                // Passing FRAGMENT_GALLERY as the previous tab puts the gallery button back in its
                // unselected look before the restored tab is highlighted. When the restored tab is
                // the gallery, it is reset and then highlighted again.
                setViewChange(FRAGMENT_GALLERY, FRAGMENT_GALLERY);
                getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                        OfferModelCarGalleryFragment.newInstance(saloonCar.getGallery())).commit();
                break;
            case FRAGMENT_DESCR:
                setViewChange(FRAGMENT_GALLERY, FRAGMENT_DESCR);
                getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                        OfferModelCarDescriptionFragment.newInstance(saloonCar.getDescription(), getDefaultLocationPhone(),
                                getDefaultLocationEmail(), (getString(R.string.email_car_offer) + " " + saloonCar.getName()), isCatalogOffer)).commit();
                break;
            case FRAGMENT_PRICES:
                // With storage permission missing, only the request is made, so the container
                // keeps the fragment restored in onCreate and no button is highlighted for prices.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        ) {
                    setViewChange(FRAGMENT_GALLERY, FRAGMENT_PRICES);
                    getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                            OfferModelCarPricesFragment.newInstance(saloonCar.getPrices())).commit();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_WRITE);

                }
                break;
            case FRAGMENT_TEST_DRIVE:
                setViewChange(FRAGMENT_GALLERY, FRAGMENT_TEST_DRIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.offer_model_car_fragment_container,
                        OfferModelCarTestDriveFragment.newInstance(user.getIdLocation(), locations, saloonCar.getIdCar())).commit();
                break;
        }
    }


    /**
     * The first switch gives the previous tab's button its plain icon, dashboard background and
     * green text. The second gives the new tab the "_over" icon, default background and white
     * text. For example, going from 1 to 3 resets the gallery, highlights prices and stores 3. The
     * parameter shadows the field, hence this.lastFragmentId at the end.
     */
    private void setViewChange(int lastFragmentId, int currentFragmentId) {
        switch (lastFragmentId) {
            case FRAGMENT_GALLERY:
                btnCarGallery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_galeria, 0, 0);
                btnCarGallery.setBackgroundResource(R.color.dashboard_btn_background);
                btnCarGallery.setTextColor(getResources().getColorStateList(R.color.green_text_color));
                break;
            case FRAGMENT_DESCR:
                btnCarDescription.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_opis, 0, 0);
                btnCarDescription.setBackgroundResource(R.color.dashboard_btn_background);
                btnCarDescription.setTextColor(getResources().getColorStateList(R.color.green_text_color));
                break;
            case FRAGMENT_PRICES:
                btnCarPrices.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_cennik, 0, 0);
                btnCarPrices.setBackgroundResource(R.color.dashboard_btn_background);
                btnCarPrices.setTextColor(getResources().getColorStateList(R.color.green_text_color));
                break;
            case FRAGMENT_TEST_DRIVE:
                btnCarTestDrive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_jazdaprobnatab, 0, 0);
                btnCarTestDrive.setBackgroundResource(R.color.dashboard_btn_background);
                btnCarTestDrive.setTextColor(getResources().getColorStateList(R.color.green_text_color));
                break;
        }
        switch (currentFragmentId) {
            case FRAGMENT_GALLERY:
                btnCarGallery.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_galeria_over, 0, 0);
                btnCarGallery.setBackgroundResource(R.color.default_btn_background);
                btnCarGallery.setTextColor(getResources().getColorStateList(R.color.white));
                break;
            case FRAGMENT_DESCR:
                btnCarDescription.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_opis_over, 0, 0);
                btnCarDescription.setBackgroundResource(R.color.default_btn_background);
                btnCarDescription.setTextColor(getResources().getColorStateList(R.color.white));
                break;
            case FRAGMENT_PRICES:
                btnCarPrices.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_cennik_over, 0, 0);
                btnCarPrices.setBackgroundResource(R.color.default_btn_background);
                btnCarPrices.setTextColor(getResources().getColorStateList(R.color.white));
                break;
            case FRAGMENT_TEST_DRIVE:
                btnCarTestDrive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_action_jazdaprobnatab_over, 0, 0);
                btnCarTestDrive.setBackgroundResource(R.color.default_btn_background);
                btnCarTestDrive.setTextColor(getResources().getColorStateList(R.color.white));
                break;
        }
        // Recording the new tab here keeps the click guards and the next restyle in step with what
        // is shown.
        this.lastFragmentId = currentFragmentId;
    }

    /**
     * Scans every location and keeps the salon phone of the last one whose id equals the user's
     * location id. The result is an empty string when locations is null or nothing matches. When
     * locations is set, user must be set too.
     */
    private String getDefaultLocationPhone() {
        String phone = "";
        if (locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                if (user.getIdLocation() == locations.get(i).getIdLocation()) {
                    phone = locations.get(i).getSalonPhone();
                }
            }
        }
        return phone;
    }

    /**
     * Same lookup as the phone, but with locations still null it also posts GetLocationsEvent, so
     * a later call can succeed; this call still returns an empty string.
     */
    private String getDefaultLocationEmail() {
        String email = "";
        if (locations == null) {
            BusProvider.getInstance().post(new GetLocationsEvent());
        } else {
            for (int i = 0; i < locations.size(); i++) {
                if (user.getIdLocation() == locations.get(i).getIdLocation()) {
                    email = locations.get(i).getEmail();
                }
            }
        }
        return email;
    }

    /**
     * Finds the salon email the same way as getDefaultLocationEmail, then opens a chooser for a
     * mailto intent. For subject "Offer" and car "Octavia" the subject line is "Offer - Octavia",
     * and the body is the listing URL followed by a newline.
     */
    private void doSendEmail(String subject, String carName, String otomoto_url) {
        String email = "";
        if (locations == null) {
            BusProvider.getInstance().post(new GetLocationsEvent());
        } else {
            for (int i = 0; i < locations.size(); i++) {
                if (user.getIdLocation() == locations.get(i).getIdLocation()) {
                    email = locations.get(i).getEmail();
                }
            }
        }
        // email starts as an empty string, so it is null only when the matched location's getEmail
        // returned null. An empty address still opens the chooser with a bare "mailto:".
        if (email != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject + " - " + carName);
            emailIntent.putExtra(Intent.EXTRA_TEXT, otomoto_url + "\n");

            startActivity(Intent.createChooser(emailIntent, getString(R.string.email_app)));
        } else {
            // A long toast is the only feedback when no address is available.
            Toast.makeText(this, "Przepraszamy, usługa chwilowo niedostępna.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the salon phone as getDefaultLocationPhone does, posting GetLocationsEvent if
     * locations are missing. It then builds a tel: URI and places the call directly.
     */
    private void doCallSaloon() {
        String phone = "";
        if (locations == null) {
            BusProvider.getInstance().post(new GetLocationsEvent());
        } else {
            for (int i = 0; i < locations.size(); i++) {
                if (user.getIdLocation() == locations.get(i).getIdLocation()) {
                    phone = locations.get(i).getSalonPhone();
                }
            }
        }
        // phone is null only when the matched location returned a null number. An empty string
        // passes and becomes "tel:0048".
        if (phone != null) {
            String uri;
            // Prefix numbers without a Polish country code with 0048
            if ((phone.startsWith("0048")
                    || phone.startsWith("+48"))) {
                uri = "tel:" + phone;
            } else {
                // Numbers without a Polish code get 0048 in front, so "600123456" dials
                // "tel:0048600123456". The code is looked for at the start only, so
                // "+48600123456" is dialled unchanged.
                uri = "tel:" + "0048" + phone;
            }
            // ACTION_CALL dials without user confirmation and needs CALL_PHONE. Without it, only
            // the permission request is made, and the user must press the button again to call.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri
                    .parse(uri));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
            }
        } else {
            Toast.makeText(this, "Przepraszamy, usługa chwilowo niedostępna.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The cast requires the event to carry an ArrayList, which onSaveInstanceState also needs for
     * putParcelableArrayList.
     */
    @Subscribe
    public void onResponseLocationsEvent(ResponseLocationsEvent event) {
        locations = (ArrayList<Location>) event.getLocations();
    }

    /**
     * Stores the user that test-drive building, contact lookups and bookings read.
     */
    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent) {
        user = responeUserEvent.getUser();
    }

    /**
     * Asks the API for free test-drive hours for a location, car and date. The request is skipped
     * with a network message when offline. The subscription is kept in subscriptions, and the
     * result comes back on the main thread.
     */
    @Subscribe
    public void onGetTestdriveHoursEvent(GetTestdriveHoursEvent event) {
        if (!TortetiaUtils.isNetworkConnection(this)) {
            showNetworkMessage(this);
        } else {
            Log.e(TAG, "id:" + event.getIdCar() + " " + event.getIdLocation() + " " + event.getDate());
            progressHelper.start();
            subscriptions.add(apiService.testDriveDates(event.getIdLocation(), event.getIdCar(), event.getDate())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<TestDriveDates>() {
                        @Override
                        public final void onCompleted() {
                            // Hides the progress indicator once the stream ends; the error path
                            // instead shows the message and calls onComplete.
                            progressHelper.hide();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            progressHelper.showMessage(e.getMessage());
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(TestDriveDates testDriveDates) {
                            // Only the first error string from the response is shown, even if
                            // several are returned.
                            if (testDriveDates.getErrors().size() > 0) {
                                progressHelper.showMessage(testDriveDates.getErrors().get(0));
                                progressHelper.onComplete();
                            } else {
                                progressHelper.hide();
                                progressHelper.onComplete();
                                Log.e(TAG, "godziny" + testDriveDates.getTimes().size());
                                // The times list is passed back over the bus as
                                // SetTestDriveHoursEvent for whichever subscriber shows the hours.
                                BusProvider.getInstance().post(new SetTestDriveHoursEvent(testDriveDates.getTimes()));
                            }
                        }
                    }));
        }
    }

    /**
     * Books a test drive for the loaded user with the car, booking time and location from the
     * event. It shows a network message when offline, or an error toast and a fresh user request
     * when the user is missing.
     */
    @Subscribe
    public void onOrderTestDriveEvent(OrderTestDriveEvent event) {
        if (!TortetiaUtils.isNetworkConnection(this)) {
            showNetworkMessage(this);
        } else if (user == null) {
            // The user has not come yet: it is asked for again and the order must be repeated.
            Toast.makeText(this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
            BusProvider.getInstance().post(new GetUserEvent());
        } else {
            // user is loaded here, since both the log and the booking read user.getIdUser().
            Log.e(TAG, "Jazda próbna:" + user.getIdUser() + " " + event.getIdCar() + " " + event.getIdLocation() + " " + event.getHour() + " " + event.getDate());

            progressHelper.start();
            subscriptions.add(apiService.testDriveBooking(event.getIdCar(), user.getIdUser(), event.getBookingTime(), event.getIdLocation())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<TestDriveBooking>() {
                        // Left empty because onNext and onError already close the progress helper
                        // with a message.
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
                        public final void onNext(TestDriveBooking testDriveBooking) {
                            // Only the first booking error is shown. With no errors, the
                            // confirmation string is shown through the same progress helper.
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
    }
}
