/*
 * Shows repurchase information fetched from the API in a WebView, next to a form of model, year
 * and engine that is sent to the API as a repurchase booking, plus a button that dials a
 * repurchase phone number. The activity listens on the shared Otto bus from onStart to onStop, and
 * each onResume asks the bus for the repurchase phone, the current user and the default car. The
 * answers fill the shared fields and prefill the form. A booking can only be sent once the user
 * has arrived this way.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.RepurchaseBooking;
import com.tortetia.salon.skoda.api.response.RepurchaseInfo;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RepurchaseActivity extends BaseAppCompatActivity {

    private static final String TAG = "RepurchaseActivity";

    private ProgressStandardHelper progressHelper;

    /**
     * The current user, whose id is sent with the booking; stays null until a ResponseUserEvent
     * arrives.
     */
    private User user;
    private WebView wvRepurchase;
    private EditText etModelView;
    private EditText etYearView;
    private EditText etEngineView;
    /**
     * Number dialled by the contact button; filled by onResponseDefaultPhone, so it is null before
     * the first answer.
     */
    private String repurchasePhone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repurchase);

        wvRepurchase = (WebView) findViewById(R.id.wv_repurchase_info);
        // Created before doGetRepurchaseInfo, which starts it straight away.
        progressHelper = new ProgressStandardHelper(this,true,true);

        // Runs once per creation, not on each resume, so the info page is loaded once per activity
        // instance.
        doGetRepurchaseInfo();

        this.etModelView = (EditText) findViewById(R.id.et_repurchase_model);
        this.etYearView = (EditText) findViewById(R.id.et_repurchase_year);
        this.etEngineView = (EditText) findViewById(R.id.et_repurchase_engine);


        Button btnRepurchaseSend = (Button) findViewById(R.id.btn_repurchase_send);
        btnRepurchaseSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection no validation or request happens; only the network message
                // is shown.
                if ( !TortetiaUtils.isNetworkConnection(RepurchaseActivity.this)) {
                    showNetworkMessage(RepurchaseActivity.this);
                } else {
                    attemptRepurchase();
                }
            }
        });

        Button btnContact = (Button) findViewById(R.id.btn_repurchase_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored number is appended to a fixed prefix, so a phone of "123456789" gives
                // tel:0048123456789.
                String callUri = "tel:0048" + repurchasePhone;
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
                // ACTION_CALL dials directly. Without the CALL_PHONE permission the tap does
                // nothing and nothing is requested.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                }

            }
        });

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registering here, before onResume posts its requests, lets the answers reach this
        // activity's subscriber methods.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The three requests are posted on every resume, so the phone, user and default car are
        // refreshed each time the screen returns.
        BusProvider.getInstance().post(new GetDefaultPhone(GetDefaultPhone.PHONE_REPURCHASE));
        BusProvider.getInstance().post(new GetUserEvent());
        BusProvider.getInstance().post(new GetDefaultCarEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this, answers posted to the bus no longer reach the activity.
        BusProvider.getInstance().unregister(this);
    }


    /**
     * Checks that all three form fields are filled and only then sends the booking; an error is
     * shown on each empty field.
     */
    private void attemptRepurchase() {


        // Old error marks are cleared first, so a field that is now filled loses its error.
        this.etModelView.setError(null);
        this.etYearView.setError(null);
        this.etEngineView.setError(null);

        String sModel = this.etModelView.getText().toString();
        String sYear = this.etYearView.getText().toString();
        String sEngine = this.etEngineView.getText().toString();

        boolean cancel = false;

        if (TextUtils.isEmpty(sModel)) {
            this.etModelView.setError(getString(R.string.prompt_et_repurchase_model_required));
            this.etModelView.requestFocus();
            cancel = true;
        }

        if (TextUtils.isEmpty(sYear)) {
            this.etYearView.setError(getString(R.string.prompt_et_repurchase_year_required));
            // Focus goes only to the first empty field in the order model, year, engine. For
            // example, with the model filled and year and engine empty, both get errors and the
            // year field gets focus.
            if (!cancel) {
                cancel = true;
                this.etYearView.requestFocus();
            }
        }

        if (TextUtils.isEmpty(sEngine)) {
            this.etEngineView.setError(getString(R.string.prompt_et_repurchase_engine_required));
            if (!cancel) {
                cancel = true;
                this.etEngineView.requestFocus();
            }


        }

        if (!cancel) {
            // user is assigned only by onResponseUserEvent; before it, it is asked for again.
            if (user != null) {
                doRepurchaseBooking(user.getIdUser(),sModel,sYear,sEngine);
            } else {
                Toast.makeText(this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
                BusProvider.getInstance().post(new GetUserEvent());
            }
        }
    }

    /**
     * Sends the booking and reports the result through the progress helper. The fields are cleared
     * only on success.
     */
    private void doRepurchaseBooking(Long idUser, String model, String year, String engine) {
        progressHelper.start();

        // The call runs on a new thread and its results come back on the main thread, where the
        // views are touched. The subscription is kept in the inherited subscriptions collection.
        subscriptions.add(apiService.repurchaseBooking(idUser,model,year,engine)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RepurchaseBooking>() {
                    // Left empty because onNext and onError already end the progress.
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
                    public final void onNext(RepurchaseBooking repurchaseBooking) {
                        // Only the first error in the list is shown; a null or empty list counts
                        // as success.
                        if (repurchaseBooking.getErrors()!=null && repurchaseBooking.getErrors().size() > 0) {
                            progressHelper.showMessage(repurchaseBooking.getErrors().get(0));
                        } else {
                            progressHelper.showMessage(getString(R.string.prompt_repurchase_confirm));
                            // Clearing the form after a confirmed booking stops the same data
                            // being sent again by a second tap.
                            etModelView.setText("");
                            etYearView.setText("");
                            etEngineView.setText("");
                        }
                        progressHelper.onComplete();
                    }
                }));
    }


    /**
     * Loads the repurchase description and shows it in the WebView, wrapped in a page with fixed
     * colours.
     */
    private void doGetRepurchaseInfo() {
        progressHelper.start();

        subscriptions.add(apiService.repurchaseInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RepurchaseInfo>() {
                    @Override
                    public final void onCompleted() {
                        Log.v(TAG, "Repurchase completed");
                        // On success the progress is hidden here rather than in onNext, while
                        // onError ends it through onComplete instead.
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();

                    }

                    @Override
                    public final void onNext(RepurchaseInfo repurchaseInfo) {
                        // Backslashes are stripped from the description before it is wrapped in a
                        // page with fixed colours. For example, <p class=\"x\"> becomes <p
                        // class="x">. The page is passed as it is, not as a URL, so the '#' of the
                        // colours does not cut it off.
                        String html = "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + repurchaseInfo.getModuleInfo().getDescription().replace("\\","") +"</body></html>";
                        wvRepurchase.loadDataWithBaseURL(null, html,"text/html; charset=UTF-8", "UTF-8", null);
                    }
                }));
    }


    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event) {
        // Stored as it arrives, possibly null, which is why attemptRepurchase checks it before
        // booking.
        this.user = event.getUser();
    }


    @Subscribe
    public void onResponseDefaultPhone(ResponseDefaultPhone event) {
        this.repurchasePhone = event.getPhone();
        // When the answer carries no number, a fixed fallback number is used, so the contact
        // button always has something to dial after the first answer.
        if (this.repurchasePhone == null) {
            repurchasePhone = "500000000";
        }
    }


    @Subscribe
    public void onResponseDefaultCarEvent(ResponseDefaultCarEvent event) {
        Car car = event.getCar();
        // A known car overwrites whatever is in the three fields. Because the request is posted on
        // each resume, returning to the screen refills the form.
        if (car != null) {
            etModelView.setText(car.getName());
            etYearView.setText(car.getYear());
            etEngineView.setText(car.getEngine());
        }

    }
}
