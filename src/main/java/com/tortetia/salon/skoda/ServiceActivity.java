/*
 * Shows a location's service description and consultants, and lets the user open service
 * promotions, book a service visit or call the service. onCreate reads the cached user from TinyDB
 * and fetches service info for that user's location. The response fills a WebView and a consultant
 * ViewPager, and the same data is written back to TinyDB. While started, the activity is
 * registered on the Otto bus, and onResume posts requests whose answers refresh the user and
 * servicePhone fields that the visit and call buttons read. Network calls run on a new thread,
 * deliver on the main thread, and are added to the inherited subscriptions.
 */
package com.tortetia.salon.skoda;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.tortetia.salon.skoda.adapters.ConsultantsViewPagerAdapter;
import com.tortetia.salon.skoda.api.ITortetiaService;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.ServiceBooking;
import com.tortetia.salon.skoda.api.response.ServiceInfo;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.utils.TinyDB;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ServiceActivity extends BaseAppCompatActivity {
    private static final String TAG = "ServiceActivity";
    /**
     * Request code passed with the CALL_PHONE permission request made by the contact button.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private ProgressStandardHelper progressHelper;
    private WebView wvServiceInfo;
    private CirclePageIndicator mIndicator;
    private ViewPager viewPagerConsultants;
    private ConsultantsViewPagerAdapter consultantsAdapter;
    /**
     * Starts as the user cached in TinyDB and is replaced by every ResponseUserEvent; it may be
     * null when neither source has supplied one.
     */
    private User user;
    protected TinyDB tinydb;
    /**
     * Set only by onResponseDefaultPhone, so it stays null until that event has been delivered.
     */
    private String servicePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        progressHelper = new ProgressStandardHelper(this, true, true);

        wvServiceInfo = (WebView) findViewById(R.id.wv_service_info);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        viewPagerConsultants = (ViewPager) findViewById(R.id.view_pager_consultants);
        // Created once with a fixed label; it gets its consultants only when the service info
        // response arrives.
        consultantsAdapter = new ConsultantsViewPagerAdapter(this, "Serwis");
        tinydb = new TinyDB(getApplicationContext());

        user = (User) tinydb.getObject("user", User.class);
        // With no cached user the request is sent with a null location id.
        doGetServiceInfo(user != null ? user.getIdLocation() : null);

        Button btnPromotions = (Button) findViewById(R.id.btn_service_promotions);
        btnPromotions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TortetiaUtils.isNetworkConnection(ServiceActivity.this))
                    showNetworkMessage(ServiceActivity.this);
                else {
                    Intent intent = new Intent(ServiceActivity.this, PromotionsActivity.class);
                    // The category id makes PromotionsActivity load service promotions.
                    intent.putExtra("idCategory", ITortetiaService.PROMOTION_SERVICE);
                    startActivity(intent);
                }
            }
        });

        Button btnVisit = (Button) findViewById(R.id.btn_service_visit);
        btnVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TortetiaUtils.isNetworkConnection(ServiceActivity.this))
                    showNetworkMessage(ServiceActivity.this);
                else {
                    // Booking needs a confirmation: only the positive button starts the request.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Uwaga!");
                    builder.setMessage(getString(R.string.prompt_request_visit));

                    builder.setPositiveButton("Umów", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The user can still be null here. In that case a toast is shown and
                            // the user and phone are requested again, so a later tap can book.
                            if (user != null)
                                doRequestVisit(user.getIdUser(), user.getIdLocation());
                            else {
                                Toast.makeText(ServiceActivity.this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
                                BusProvider.getInstance().post(new GetUserEvent());
                                BusProvider.getInstance().post(new GetDefaultPhone(GetDefaultPhone.PHONE_SERVICE));
                            }
                        }
                    });

                    // A null listener makes this button only dismiss the dialog.
                    builder.setNegativeButton("Anuluj", null);

                    builder.show();
                }
            }
        });

        Button btnContact = (Button) findViewById(R.id.btn_service_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dial string is servicePhone with a fixed prefix put in front of it.
                String url = "tel:0048" + servicePhone;
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                // ACTION_CALL needs the CALL_PHONE runtime permission; without it, only the
                // permission request is made and no call starts, so the user has to tap again
                // after granting it.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    ActivityCompat.requestPermissions(ServiceActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart means the subscriber methods are already live when onResume posts
        // its requests, and unregistering in onStop stops delivery once the activity is hidden.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asked for again on every resume, so user and phone reflect the latest state each time
        // the screen returns.
        BusProvider.getInstance().post(new GetUserEvent());
        BusProvider.getInstance().post(new GetDefaultPhone(GetDefaultPhone.PHONE_SERVICE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent response) {
            user = response.getUser();
    }

    /**
     * idLocation may be null; it is passed on unchanged.
     */
    private void doGetServiceInfo(Long idLocation){
        progressHelper.start();

        subscriptions.add(apiService.serviceInfo(idLocation)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ServiceInfo>() {
                    @Override
                    public final void onCompleted() {
                        // On success the progress is hidden here; on failure onError shows the
                        // message and ends the progress instead.
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable throwable) {
                        Log.e(TAG, String.valueOf(throwable.getMessage()));
                        progressHelper.showMessage(throwable.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(ServiceInfo response) {
                        // Backslashes are stripped from the description before it is wrapped in a
                        // minimal HTML page with fixed colours; for example <p class=\"x\">
                        // becomes <p class="x">. The base URL is null.
                        wvServiceInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">".concat(response.getModuleInfo().getDescription().replace("\\", "")).concat("</body></html>"), "text/html; charset=UTF-8", "UTF-8", null);

                        consultantsAdapter.updateConsultants(response.getConsultants());
                        // The adapter is set only after its consultants are updated, and the
                        // indicator is attached after the pager has its adapter.
                        viewPagerConsultants.setAdapter(consultantsAdapter);
                        mIndicator.setViewPager(viewPagerConsultants);

                        //save data to tinydb
                        tinydb.putInt("service_date", DateToDays(new Date()));
                        // Stores the same backslash-free description the WebView shows, next to
                        // the DateToDays value of the fetch time.
                        tinydb.putString("service_description", response.getModuleInfo().getDescription().replace("\\", ""));
                        // The raw cast requires the response's consultant list to be an ArrayList.
                        tinydb.putListObject("service_consultant", (ArrayList) response.getConsultants());
                      }
                }));
    }

    private void doRequestVisit(Long idUser, Long idLocation){

        // Checked again here because time can pass between the button's network check and the
        // confirmation tap.
        if (!TortetiaUtils.isNetworkConnection(this))
            showNetworkMessage(this);
        else {

            progressHelper.start();

            subscriptions.add(apiService.serviceBooking(idUser, idLocation)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ServiceBooking>() {
                        @Override
                        public final void onCompleted() {
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onError(Throwable throwable) {
                            Log.e(TAG, String.valueOf(throwable.getMessage()));
                            progressHelper.showMessage(throwable.getMessage());
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(ServiceBooking response) {
                            // Errors reported by the server arrive through onNext: the first one
                            // is shown; otherwise the fixed booking message is shown.
                            if (response.getErrors().size() > 0)
                                progressHelper.showMessage(response.getErrors().get(0).toString());
                            else
                                progressHelper.showMessage(getString(R.string.service_booking_message));
                        }
                    }));
        }
    }

    @Subscribe
    public void onResponseDefaultPhone(ResponseDefaultPhone response){
        // Each response overwrites the number the contact button dials.
        servicePhone = response.getPhone();

    }
}
