/*
 * Adds a car to the user's account, either by VIN lookup or through a manual form, or edits an
 * existing car. onCreate shows the edit form when the intent carries edit=true, otherwise the VIN
 * fragment. A VIN request arrives as a GetCarByVINEvent on the bus, and form submissions arrive
 * through the OnNewCarFragmentListener callbacks. Every request sends idUser, which is filled from
 * the ResponseUserEvent that answers the GetUserEvent posted on resume. Each result sets
 * addNewCar, which decides whether the confirm button opens the manual form or closes the
 * activity.
 */
package com.tortetia.salon.skoda;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.response.CarCreate;
import com.tortetia.salon.skoda.api.response.CarUpdate;
import com.tortetia.salon.skoda.api.response.CarVIN;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.AddNewCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetCarByVINEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.eventBus.event.UpdateCarEvent;
import com.tortetia.salon.skoda.fragment.NewCarFragment;
import com.tortetia.salon.skoda.fragment.NewCarVINFragment;
import com.tortetia.salon.skoda.fragment.listener.OnNewCarFragmentListener;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NewCarActivity extends BaseAppCompatActivity implements OnNewCarFragmentListener {
    private static final String TAG = "NewCarActivity";

    private Button btnMyCars,btnProfile;

    private ProgressStandardHelper progressHelper;
    /**
     * Written by request results and read by the confirm button. True opens an empty manual form
     * prefilled with mVIN; false finishes the activity.
     */
    private boolean addNewCar = false;
    /**
     * Starts at 0 and stays 0 until a user response arrives, so any request sent before that
     * carries 0.
     */
    private Long idUser;
    private String mVIN;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_car);
        idUser = 0L;

        progressHelper = new ProgressStandardHelper(this, true, false);

        Button btnIndicator = (Button) findViewById(R.id.btn_indicator_confirm);
        btnIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The confirm button first closes the progress display. What it does next
                    // depends on the last result, as recorded in addNewCar.
                    progressHelper.hide();
                // After a failed VIN lookup, the VIN fragment is replaced by a form with car id 0
                // and the entered VIN, so the user can enter the car by hand.
                if(addNewCar)
                    getSupportFragmentManager().beginTransaction().replace(R.id.settings_car_fragment_container, NewCarFragment.newInstance(0L, mVIN)).commit();
                else
                    finish();

            }
        });

        // With edit=true, the form is filled from the car parcelable extra. Otherwise the VIN
        // lookup fragment comes first.
        boolean edit = getIntent().getBooleanExtra("edit",false);

        if(edit){
            Car car = getIntent().getParcelableExtra("car");
            getSupportFragmentManager().beginTransaction().add(R.id.settings_car_fragment_container, NewCarFragment.newInstance(car)).commit();
        }else {
            getSupportFragmentManager().beginTransaction().add(R.id.settings_car_fragment_container, NewCarVINFragment.newInstance()).commit();
        }


        btnMyCars = (Button) findViewById(R.id.btn_my_cars);

        btnMyCars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnProfile = (Button) findViewById(R.id.btn_profile);

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigates to this activity's declared parent. The my-cars button, by contrast,
                // only finishes back to the previous screen.
                NavUtils.navigateUpFromSameTask(NewCarActivity.this);
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requested on every resume. The answer sets idUser through onResponseUserEvent.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides any visible progress display when the activity pauses.
        if(progressHelper.isVisible())
            progressHelper.hide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }


    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event){
        Log.v(TAG,"idUser"+idUser);
        // A missing user resets idUser to 0 instead of keeping an earlier value.
        if(event.getUser()!=null) {
            idUser = event.getUser().getIdUser();
        }else{
            idUser = 0L;

        }
}
    @Subscribe
    public void onGetCarByVINEvent(GetCarByVINEvent event){
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the progress display appears. This relies on a currently
        // focused view, whose window token is used.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        progressHelper.start();
        // Kept so that, if the lookup fails, the manual form can be prefilled with the same VIN.
        mVIN = event.getVin();
        // The request runs on a new thread and its callbacks run on the main thread, so they can
        // update views directly.
        apiService.postCarVin(event.getVin(),idUser).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CarVIN>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "onGetCarByVINEvent"+e.getMessage());
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                        // An error whose message contains this fixed text sets addNewCar to false,
                        // so confirm only closes. Any other error, including one with a null
                        // message, sets it to true so confirm opens the manual form.
                        if(e.getMessage() != null && e.getMessage().indexOf("Już dodałeś to auto.") >-1)
                            addNewCar = false;
                        else
                            addNewCar = true;
                    }

                    @Override
                    public final void onNext(CarVIN carVIN) {
                        // Server-side errors arrive in onNext. Only the first error is shown, and
                        // confirm then opens the manual form.
                        if(carVIN.getErrors() != null && carVIN.getErrors().size()>0){
                            progressHelper.showMessage(carVIN.getErrors().get(0));
                            progressHelper.onComplete();
                            addNewCar = true;
                        }else{
                            Log.v(TAG,carVIN.getData().getUserCar().getName());
                            // The car assigned by the server is broadcast as an AddNewCarEvent
                            // built from the response fields, not from user input.
                            BusProvider.getInstance().post(new AddNewCarEvent(new Car(
                                    carVIN.getData().getUserCar().getIdUserCar(),
                                    carVIN.getData().getUserCar().getName(),
                                    carVIN.getData().getUserCar().getYear(),
                                    carVIN.getData().getUserCar().getEngine(),
                                    carVIN.getData().getUserCar().getVIN(),
                                    carVIN.getData().getUserCar().getOcDate(),
                                    carVIN.getData().getUserCar().getInspectionDate())));
                            progressHelper.showMessage("Samochód: "+carVIN.getData().getUserCar().getName()+"\nzostał przypisany do konta." );
                            progressHelper.onComplete();
                            addNewCar = false;
                        }
                    }
                });
    }

    /**
     * Called by the manual form. On success it broadcasts the entered values with the id the
     * server returned and clears addNewCar, so confirm closes the activity. On any error,
     * addNewCar keeps its previous value.
     */
    @Override
    public void onCarCreate(final String name, final String year, final String engine, final String vin, final String insuranceDate, final String inspectionDate) {
        progressHelper.start();
        apiService.carCreate(idUser,name,year,engine,vin,insuranceDate,inspectionDate).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CarCreate>() {
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "onCarCreate"+e.getMessage());
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(CarCreate carCreate) {
                        if(carCreate.getErrors() != null && carCreate.getErrors().size()>0){
                            progressHelper.showMessage(carCreate.getErrors().get(0));
                            progressHelper.onComplete();
                        }else{
                            addNewCar = false;
                            Log.e(TAG, "idCar"+carCreate.getUserCar().getIdUserCar());
                            BusProvider.getInstance().post(new AddNewCarEvent( new Car(carCreate.getUserCar().getIdUserCar(),name,year,engine,vin,insuranceDate,inspectionDate)));
                            progressHelper.showMessage("Dane samochodu\nzostały zapisane");
                            progressHelper.onComplete();
                        }
                    }
                });
    }

    @Override
    public void onCarUpdate(final Long idCar, final String name, final String year, final String engine, final String vin, final String insuranceDate, final String inspectionDate) {
        progressHelper.start();
        apiService.carUpdate(idUser,idCar,name,year,engine,vin,insuranceDate,inspectionDate).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<CarUpdate>() {
                    @Override
                    public final void onCompleted() {
                        // Success is handled in onCompleted: a refused update ends in onNext, which
                        // unsubscribes. The broadcast uses the values that were sent.
                        addNewCar = false;

                        BusProvider.getInstance().post(new UpdateCarEvent(idCar,name,year,engine,vin,insuranceDate,inspectionDate));

                        progressHelper.showMessage("Dane samochodu\nzostały zaktualizowane");
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        // String.valueOf lets the log line handle a null message, while the helper
                        // still receives the raw message.
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(CarUpdate carUpdate) {
                        // Only errors are handled here. A response without errors changes nothing
                        // until onCompleted runs.
                        if(carUpdate.getErrors() != null && carUpdate.getErrors().size()>0){
                            progressHelper.showMessage(carUpdate.getErrors().get(0));
                            progressHelper.onComplete();
                            unsubscribe();
                        }
                    }
                });
    }
}
