/*
 * Shows a grid of cars taken from one of two server lists, the catalog and the available offer,
 * and lets the user switch between them with two buttons. onCreate loads the catalog at once. Each
 * button checks the network, restyles both buttons and then shows the cached list or fetches it.
 * The isCatalogOffer flag records the selected tab, and both fetch callbacks read it so that a
 * late response does not replace the other tab's grid. Tapping a car opens SaloonOfferCarActivity
 * with the car and the tab flag.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.tortetia.salon.skoda.adapters.SaloonCatalogBaseAdapter;
import com.tortetia.salon.skoda.api.model.SaloonCar;
import com.tortetia.salon.skoda.api.response.SaloonCatalog;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaloonOfferActivity extends BaseAppCompatActivity {

    private static final String TAG = "SaloonOfferActivity";

    private ProgressStandardHelper progressHelper;
    private GridView gvModelsView;
    private Button btnCatalogOffer;
    private Button btnAvailableOffer;

    /**
     * Last catalog response. It stays null until a load succeeds, and doGetCatalogOffer checks it
     * to decide whether to fetch again.
     */
    private SaloonCatalog catalogOffer;
    /**
     * Last available-offer response, cached so that switching back to that tab needs no new
     * request.
     */
    private SaloonCatalog otomotoOffer;
    private SaloonCatalogBaseAdapter adapter;

    /**
     * True while the catalog tab is selected. It starts true because onCreate loads the catalog
     * first.
     */
    private boolean isCatalogOffer = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon_offer);
        progressHelper = new ProgressStandardHelper(this, true, true);
        gvModelsView = (GridView) findViewById(R.id.grid_view_models);
        // A single adapter serves both tabs; updateModels swaps its contents, and setAdapter is
        // called again after each swap.
        adapter = new SaloonCatalogBaseAdapter(this, false);
        gvModelsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds whichever list the current tab loaded, so the position maps to
                // a car of that list.
                final SaloonCar saloonCar = (SaloonCar)parent.getAdapter().getItem(position);

                final Intent intent = new Intent(SaloonOfferActivity.this, SaloonOfferCarActivity.class);
                // Tells the detail screen which of the two lists the car came from.
                intent.putExtra("isCatalogOffer", isCatalogOffer);
                intent.putExtra("saloonCar", saloonCar);
                intent.putExtra("emailSubject", getString(R.string.email_car_offer));
                startActivity(intent);
            }
        });
        // The first load runs without the network check that the buttons make.
        doGetModels();

        btnCatalogOffer = (Button) findViewById(R.id.btn_catalog_offer);
        btnCatalogOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonOfferActivity.this)) {
                    doGetCatalogOffer();
                } else {
                    showNetworkMessage(SaloonOfferActivity.this);
                }
            }
        });

        btnAvailableOffer = (Button) findViewById(R.id.btn_available_offer);
        btnAvailableOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonOfferActivity.this)) {
                    doGetAvailableOffer();
                } else {
                    showNetworkMessage(SaloonOfferActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the title of the selected tab, for example after returning from the detail
        // screen.
        if (isCatalogOffer) {
            setCustomTitle(getString(R.string.label_cars_activity));
        } else {
            setCustomTitle(getString(R.string.label_cars_available));
        }
    }

    /**
     * Both buttons are always restyled, but data changes only when switching from the other tab.
     * Pressing this button while the catalog is already shown does nothing more.
     */
    private void doGetCatalogOffer() {
        setCustomTitle(getString(R.string.label_cars_activity));
        btnAvailableOffer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_offer_available, 0, 0);
        btnAvailableOffer.setBackgroundResource(R.color.dashboard_btn_background);
        btnAvailableOffer.setTextColor(getResources().getColorStateList(R.color.green_text_color));
        btnCatalogOffer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_offer_catalog_over, 0, 0);
        btnCatalogOffer.setBackgroundResource(R.color.default_btn_background);
        btnCatalogOffer.setTextColor(getResources().getColorStateList(R.color.white));

        if (!isCatalogOffer) {
            isCatalogOffer = true;
            // The catalog may be missing if its first load failed; load it again then.
            if (catalogOffer == null) {
                doGetModels();
            } else {
                adapter.updateModels(catalogOffer.getCars());
                gvModelsView.setAdapter(adapter);
            }
        }
    }

    /**
     * Mirror of doGetCatalogOffer for the available tab. The flag is cleared before any fetch
     * starts, so callbacks that arrive later see the new tab.
     */
    private void doGetAvailableOffer() {
        setCustomTitle(getString(R.string.label_cars_available));
        btnCatalogOffer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_offer_catalog, 0, 0);
        btnCatalogOffer.setBackgroundResource(R.color.dashboard_btn_background);
        btnCatalogOffer.setTextColor(getResources().getColorStateList(R.color.green_text_color));
        btnAvailableOffer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_offer_available_over, 0, 0);
        btnAvailableOffer.setBackgroundResource(R.color.default_btn_background);
        btnAvailableOffer.setTextColor(getResources().getColorStateList(R.color.white));

        if (isCatalogOffer) {
            isCatalogOffer = false;
            // A reload happens when there is no response or when the response has no car list. The
            // catalog side checks only the response.
            if (otomotoOffer == null || otomotoOffer.getCars() == null) {
                doGetOtomoto(true, true);
            } else {
                adapter.updateModels(otomotoOffer.getCars());
                gvModelsView.setAdapter(adapter);
            }
        }
    }

    private void doGetModels() {
        // The progress helper stays up until onCompleted hides it, or until onError replaces it
        // with a message.
        progressHelper.start();
        // The request runs on a new thread, and results come back on the main thread so the
        // callbacks can touch views. The subscription is stored in subscriptions.
        subscriptions.add(apiService.saloonCatalog()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<SaloonCatalog>() {
                @Override
                public final void onCompleted() {
                    progressHelper.hide();
                }

                @Override
                public final void onError(final Throwable e) {
                    Log.e(TAG, "doGetModels:" + e.getMessage());
                    progressHelper.showMessage(e.getMessage());
                    progressHelper.onComplete();
                }

                @Override
                public final void onNext(final SaloonCatalog saloonCatalog) {
                    // The response is cached even when the available tab is shown, so a later
                    // switch back needs no request.
                    catalogOffer = saloonCatalog;
                    // The adapter is attached only once data arrives, so the grid stays empty
                    // while loading or after a failure. A late answer leaves the other tab alone.
                    if (isCatalogOffer) {
                        adapter.updateModels(catalogOffer.getCars());
                        gvModelsView.setAdapter(adapter);
                    }
                }
        }));
    }

    /**
     * Always caches the response. showProgress controls the progress UI and the error message, and
     * refresh controls whether the grid is updated. The one call here passes true for both.
     */
    private void doGetOtomoto(final boolean showProgress, final boolean refresh) {
        if (showProgress) {
            progressHelper.start();
        }
        subscriptions.add(apiService.saloonOtomoto()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SaloonCatalog>() {
                    @Override
                    public final void onCompleted() {
                        if (showProgress) {
                            progressHelper.hide();
                        }
                    }

                    @Override
                    public final void onError(final Throwable e) {
                        Log.e(TAG, "dogetOtomoto:" + e.getMessage());
                        if (showProgress) {
                            progressHelper.showMessage("Nie można załadować modeli.\nProszę spróbować później.");
                            progressHelper.onComplete();
                        }
                        // Falls back to the catalog tab. isCatalogOffer was cleared before this
                        // request, so doGetCatalogOffer sets it back and shows the cached catalog
                        // or loads it. If the user had already returned to the catalog, only the
                        // buttons are restyled.
                        doGetCatalogOffer();
                    }

                    @Override
                    public final void onNext(final SaloonCatalog saloonOtomotoCatalog) {
                        otomotoOffer = saloonOtomotoCatalog;
                        // A late answer does not replace the catalog when that tab is back.
                        if (refresh && !isCatalogOffer) {
                            adapter.updateModels(saloonOtomotoCatalog.getCars());
                            gvModelsView.setAdapter(adapter);
                        }

                    }
                }));
    }
}
