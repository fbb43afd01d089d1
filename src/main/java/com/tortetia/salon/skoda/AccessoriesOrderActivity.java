/*
 * Lets the user order accessories or parts for a car: the form is prefilled from the default car
 * and sent to the accessories booking call with the user's id and location. The user and default
 * car are requested by posting events on the Otto bus in onResume, and the answers come back to
 * the @Subscribe handlers, which receive only while the activity is registered between onStart and
 * onStop. Saving validates all five fields, then either re-requests a missing user or starts the
 * API call. The progress overlay shows the result, and its confirm button closes the screen only
 * after a success.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.AccessoriesBooking;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A screen for ordering accessories and parts for the user's car.
 */
public class AccessoriesOrderActivity extends BaseAppCompatActivity {
    // UI references.
    private EditText etModelView;
    private EditText etVinView;
    private EditText etYearView;
    private EditText etEngineView;
    private EditText etDescriptionView;
    private Button btnSaveOrder;
    private ProgressStandardHelper progressHelper;
    private User user;
    /**
     * Set by the booking subscriber: true after onError or a response with errors, false after
     * onCompleted; the confirm button reads it to decide whether to close the screen.
     */
    private boolean isApiError;
    private final static String TAG = "AccessoriesOrder";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories_order);

        isApiError = false;
        progressHelper = new ProgressStandardHelper(this,true,false);
        // Set up the order form.
        etModelView = (EditText) findViewById(R.id.et_order_model);
        etVinView = (EditText) findViewById(R.id.et_order_vin);
        etYearView = (EditText) findViewById(R.id.et_order_year);
        etEngineView = (EditText) findViewById(R.id.et_order_engine);
        etDescriptionView = (EditText) findViewById(R.id.et_order_description);

        btnSaveOrder = (Button)findViewById(R.id.btn_order_save);
        btnSaveOrder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Without a network connection no validation runs; only the network message is
                // shown.
                if(TortetiaUtils.isNetworkConnection(AccessoriesOrderActivity.this))
                    attemptSaveOrder();
                else
                    showNetworkMessage(AccessoriesOrderActivity.this);

            }
        });

        // The confirm button sits in the progress overlay: after a failure it only hides the
        // overlay, so the form stays filled for another attempt.
        Button btnIndicatorConfirm = (Button)activity.findViewById(R.id.btn_indicator_confirm);
        btnIndicatorConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                progressHelper.hide();
                if (!isApiError)finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here, before onResume posts its requests, lets the handlers receive the
        // replies; unregistering in onStop stops delivery while the screen is hidden.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both requests are repeated on every resume, so a user or default car changed elsewhere
        // is picked up when the screen returns.
        BusProvider.getInstance().post(new GetUserEvent());
        BusProvider.getInstance().post(new GetDefaultCarEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event) {
        // Until this response has arrived, attemptSaveOrder asks for the user again instead of
        // sending the order.
        this.user = event.getUser();
    }

    @Subscribe
    public void onResponseDefaultCarEvent(ResponseDefaultCarEvent event) {
        // With no default car the form is left as typed; otherwise four fields are overwritten on
        // every response, including after each resume, while the description is never touched.
        Car car = event.getCar();
        // Prefill the form with the default car
        if(car!=null){
            etModelView.setText(car.getName());
            etVinView.setText(car.getVIN());
            etYearView.setText(car.getYear());
            etEngineView.setText(car.getEngine());
        }
    }
    /**
     * Validates the order form and submits the order.
     * If any field is empty, the errors are presented and the first
     * invalid field is focused instead.
     */
    private void attemptSaveOrder() {

        // Reset errors.
        etModelView.setError(null);
        etVinView.setError(null);
        etYearView.setError(null);
        etEngineView.setError(null);
        etDescriptionView.setError(null);

        // Store values at the time of the order attempt.
        String mModel = etModelView.getText().toString();
        // TextUtils.isEmpty only rejects an empty string, so a field holding just spaces passes
        // the checks below.
        String mVin = etVinView.getText().toString();
        String mYear = etYearView.getText().toString();
        String mEngine = etEngineView.getText().toString();
        String mDescr = etDescriptionView.getText().toString();

        // cancel marks that some field is empty and focusView holds the first such field, since
        // each later check keeps an earlier focus; for example, with model and engine empty both
        // get errors and the model field is focused.
        boolean cancel = false;
        View focusView = null;

        // Check that the VIN was entered.
        if (TextUtils.isEmpty(mVin)) {
            etVinView.setError(getString(R.string.prompt_order_vin_error));
            focusView = etVinView;
            cancel = true;
        }

        if (TextUtils.isEmpty(mModel)) {
            etModelView.setError(getString(R.string.prompt_order_model_error));
            if(!cancel) {
                focusView = etModelView;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mYear)) {
            etYearView.setError(getString(R.string.prompt_order_year_error));
            if(!cancel) {
                focusView = etYearView;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mEngine)) {
            etEngineView.setError(getString(R.string.prompt_order_engine_error));
            if(!cancel) {
                focusView = etEngineView;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(mDescr)) {
            etDescriptionView.setError(getString(R.string.prompt_order_description_error));
            if(!cancel) {
                focusView = etDescriptionView;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (user == null) {
            // The user has not come yet: it is asked for again and the order must be repeated.
            Toast.makeText(this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
            BusProvider.getInstance().post(new GetUserEvent());
        } else {
            // Submit the order.
            doSaveOrder(user.getIdUser(), mVin, mModel, mYear, mEngine, mDescr, user.getIdLocation());
        }
    }

    /**
     * Sends the booking with the values read from the form; the caller supplies the user's id and
     * location from the stored user, which attemptSaveOrder has already checked is not null.
     */
    private void doSaveOrder(Long idUser,String VIN,String model,String year,String engine,String description,Long idLocation) {

        // The overlay stays up until one of the subscriber's callbacks shows a message and
        // completes it.
        this.progressHelper.start();

        // Unlike the accessories info request, this subscription is not added to the inherited
        // subscriptions collection; the work runs on a new thread and results are handled on the
        // main thread.
        apiService.accessoriesBooking(idUser,VIN,model,year,engine,description,idLocation).
                subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AccessoriesBooking>() {
                    @Override
                    public final void onCompleted() {

                        // A successful call ends with the confirmation message, and clearing
                        // isApiError lets the confirm button close the screen.
                        progressHelper.showMessage(getString(R.string.prompt_order_confirm));
                        progressHelper.onComplete();
                        isApiError = false;
                    }

                    @Override
                    public final void onError(Throwable e) {

                        Log.e(TAG,"doSaveOrder:"+e.getMessage());
                        // The raw exception message is shown, and the error flag keeps the form
                        // open after confirmation.
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                        isApiError = true;
                    }

                    @Override
                    public final void onNext(AccessoriesBooking accessoriesBooking) {

                        // A response can carry errors without the call failing; only the first one
                        // is shown, the order counts as failed and onCompleted is not delivered.
                        if ((accessoriesBooking.getErrors()!=null)&&(accessoriesBooking.getErrors().size()>0)) {
                            progressHelper.showMessage(accessoriesBooking.getErrors().get(0).toString());
                            progressHelper.onComplete();
                            isApiError = true;
                            // Unsubscribing keeps a later onCompleted from replacing this message
                            // with the confirmation and resetting isApiError.
                            unsubscribe();
                        }
                    }
                });
    }

}
