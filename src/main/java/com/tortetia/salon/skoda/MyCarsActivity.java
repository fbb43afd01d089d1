/*
 * Lists the user's cars and lets them add a car, edit a car, choose the default car, or leave.
 * Data comes over the Otto bus: the activity is registered between onStart and onStop, asks for
 * the user with GetUserEvent in onResume, and fills the list from the ResponseUserEvent that
 * answers it. Delete progress and results also arrive as bus events. Choosing a default car calls
 * the authCar API, which needs the user and adapter set by an earlier ResponseUserEvent. On
 * success, it updates the adapter and posts RefreshDefaultCarEvent.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tortetia.salon.skoda.adapters.CarsBaseAdapter;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.AuthCar;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.DefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteCarProgressEvent;
import com.tortetia.salon.skoda.eventBus.event.DeletedCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.RefreshDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyCarsActivity extends BaseAppCompatActivity {
    private static final String TAG = "MyCarsActivity";

    // UI references.
    private Button btnAddNewCar;
    private Button btnProfile;
    private ListView lvCars;
    private LinearLayout carsMsgContainer;

    private CarsBaseAdapter adapter;

    /**
     * Built with both flags true. It is started for car deletion and for default-car changes, and
     * ended by showMessage with onComplete, or by hide.
     */
    private ProgressStandardHelper progressHelper;

    /**
     * Set from each ResponseUserEvent. onDefaultCarEvent reads its id.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_cars);

        progressHelper = new ProgressStandardHelper(this, true, true);

        lvCars = (ListView) findViewById(R.id.list_cars);
        // Lets focusable views inside the rows take focus, while a tap on a row still opens that
        // car for editing.
        lvCars.setItemsCanFocus(true);
        lvCars.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doEditCar((Car) parent.getAdapter().getItem(position));
            }
        });

        carsMsgContainer = (LinearLayout) findViewById(R.id.cars_message_container);

        btnAddNewCar = (Button) findViewById(R.id.btn_add_new_car);
        btnAddNewCar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyCarsActivity.this, NewCarActivity.class);
                // An "edit" value of false makes NewCarActivity create a new car. doEditCar sends
                // true along with the chosen car.
                intent.putExtra("edit", false);
                MyCarsActivity.this.startActivity(intent);
            }
        });

        btnProfile = (Button) findViewById(R.id.btn_profile);
        btnProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart, and posting the request only in onResume, makes sure the
        // ResponseUserEvent reply finds this activity subscribed.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, so the list is rebuilt after returning from NewCarActivity.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    private void doEditCar(Car car){
        Intent intent = new Intent(this, NewCarActivity.class);
        intent.putExtra("edit", true);
        intent.putExtra("car", car);
        startActivity(intent);
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event){
        this.user = event.getUser();
        // A null or empty car list hides the list view and shows the message container instead.
        if (event.getCars() != null && event.getCars().size() > 0){
            // A new adapter is built for each reply and given the cars together with the id of the
            // default car.
            adapter = new CarsBaseAdapter(this);
            adapter.updateCars(event.getCars(), event.getDefaultCarId());
            lvCars.setAdapter(adapter);
            carsMsgContainer.setVisibility(View.GONE);
            lvCars.setVisibility(View.VISIBLE);
        } else {
            lvCars.setVisibility(View.GONE);
            carsMsgContainer.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onDeletedCarEvent(DeletedCarEvent event){
        // Here the car list is read without a null check. An empty list after deletion switches to
        // the message container.
        if (event.getCars().size() > 0){
            adapter = new CarsBaseAdapter(this);
            adapter.updateCars(event.getCars(), event.getDefaultCarId());
            lvCars.setAdapter(adapter);
            carsMsgContainer.setVisibility(View.GONE);
            lvCars.setVisibility(View.VISIBLE);
        } else {
            lvCars.setVisibility(View.GONE);
            carsMsgContainer.setVisibility(View.VISIBLE);
        }
        // Ends the progress started by DeleteCarProgressEvent and shows the event's message.
        progressHelper.showMessage(event.getMessage());
        progressHelper.onComplete();
    }

    @Subscribe
    public void onDeleteCarProgressEvent(DeleteCarProgressEvent event){
        progressHelper.start();
    }

    @Subscribe
    public void onDefaultCarEvent(final DefaultCarEvent event){
        progressHelper.start();

        // Uses the user from the last ResponseUserEvent. Without one, user is still null when this
        // runs.
        apiService.authCar(user.getIdUser(), event.getIdCar())
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<AuthCar>() {
            @Override
            public final void onCompleted() {
            }

            @Override
            public final void onError(Throwable e) {

                progressHelper.showMessage(e.getMessage());
                progressHelper.onComplete();
            }

            @Override
            public final void onNext(AuthCar authCar) {

                // Any error in the response is logged and shown, and the list is left unchanged.
                if (authCar.getErrors().size() > 0){

                    Log.v(TAG, authCar.getErrors().get(0));

                    progressHelper.showMessage(authCar.getErrors().get(0));
                    progressHelper.onComplete();

                } else {
                    Log.v(TAG, "Ustawiono domyślny samochód:" + authCar.getCar().getIdUserCar());

                    // On success, progress is hidden rather than completed with a message. The
                    // adapter is then told the new default id and attached again so the rows
                    // redraw.
                    progressHelper.hide();

                    adapter.updateCars(event.getIdCar());
                    lvCars.setAdapter(adapter);

                    // Tells other subscribers that the default car has changed.
                    BusProvider.getInstance().post(new RefreshDefaultCarEvent());
                }
            }
        });
    }
}
