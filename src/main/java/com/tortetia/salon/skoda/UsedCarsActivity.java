/*
 * Shows a grid of used cars fetched from the API and opens an offer screen for the tapped car.
 * onCreate sets up the progress helper, the grid and its click listener, and the adapter, then
 * calls doGetUsedCars. That method checks connectivity, starts the progress indicator and
 * subscribes to apiService.usedCars on a new thread, with results delivered on the main thread.
 * The grid gets its adapter only once a non-empty list arrives, so until then it shows nothing.
 * The subscription is added to the inherited subscriptions collection.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tortetia.salon.skoda.adapters.SaloonCatalogBaseAdapter;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.api.response.UsedCars;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UsedCarsActivity extends BaseAppCompatActivity {

    private static final String TAG = "UsedCars";

    private GridView gvModelsView;
    private SaloonCatalogBaseAdapter adapter;

    private ProgressStandardHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_used_cars);
        progressHelper = new ProgressStandardHelper(this, true, true);
        gvModelsView = (GridView) findViewById(R.id.grid_view_models);
        gvModelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item comes from whatever adapter the grid holds, and the grid only gets one
                // in onNext, so the cast always meets SaloonCar objects.
                SaloonCar saloonCar = (SaloonCar) parent.getAdapter().getItem(position);
                Intent intent = new Intent(UsedCarsActivity.this, SaloonOfferCarActivity.class);
                // The two flags tell SaloonOfferCarActivity that this offer comes from the
                // used-car list and not the catalog. The car itself travels as the saloonCar
                // extra, which the language allows only because SaloonCar is Serializable or
                // Parcelable.
                intent.putExtra("isCatalogOffer", false);
                intent.putExtra("isUsedCars", true);
                intent.putExtra("saloonCar", saloonCar);
                intent.putExtra("emailSubject", getString(R.string.email_car_offer));
                startActivity(intent);
            }
        });
        // Built before the fetch starts so onNext can fill it. The true flag is passed to
        // SaloonCatalogBaseAdapter without being read here.
        adapter = new SaloonCatalogBaseAdapter(this, true);
        doGetUsedCars();
    }

    /**
     * Loads the used cars offer into the grid
     */
    private void doGetUsedCars() {
        // Without a connection nothing is requested and the progress indicator never starts, so
        // this screen makes no retry.
        if (!TortetiaUtils.isNetworkConnection(this)) {
            showNetworkMessage(this);
        } else {
            progressHelper.start();
            // The network call runs on a fresh thread, and observeOn moves the callbacks to the
            // main thread because they touch views.
            subscriptions.add(apiService.usedCars()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<UsedCars>() {
                        @Override
                        public final void onCompleted() {
                            progressHelper.hide();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Log.e(TAG, "doGetUsedCars:" + e.getMessage());
                            // On failure the helper shows a fixed message instead of hiding, then
                            // onComplete is called. In RxJava onCompleted does not follow onError,
                            // so this is the only ending for a failed request.
                            progressHelper.showMessage("Nie można załadować modeli.\nProszę spróbować później.");
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(final UsedCars response) {
                            // An empty list leaves the grid without an adapter and shows no
                            // message.
                            if (response.getCars().size() > 0) {
                                adapter.updateModels(response.getCars());
                                gvModelsView.setAdapter(adapter);
                            }
                        }
                    }));
        }
    }
}
