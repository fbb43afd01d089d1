/*
 * Loads the offerFirmInfo response when created and shows it. The description is rendered as HTML
 * in a WebView, and the consultants fill a pager that has a circle indicator. The description, the
 * consultants and a day count for the current date are also stored in tinydb. The request runs on
 * a new thread and its callbacks are delivered on the main thread, so every view update happens
 * there. progressHelper is started before the request and is finished by onCompleted or onError.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.webkit.WebView;

import com.tortetia.salon.skoda.adapters.ConsultantsViewPagerAdapter;
import com.tortetia.salon.skoda.api.response.OfferFirmInfo;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SaloonOfferFirmActivity extends BaseAppCompatActivity {

    private static final String TAG = "SaloonOfferFirmActivity";
    private ProgressStandardHelper progressHelper;

    private CirclePageIndicator mIndicator;
    private ViewPager viewPagerConsultants;
    private ConsultantsViewPagerAdapter consultantsAdapter;
    private WebView wvOfferFirmInfo;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon_offer_firm);

        progressHelper = new ProgressStandardHelper(this, true, true);

        wvOfferFirmInfo = (WebView) findViewById(R.id.wv_offer_firm_info);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        viewPagerConsultants = (ViewPager) findViewById(R.id.view_pager_consultants);
        // The adapter starts empty. It gets its consultants, and is attached to the pager, only in
        // onNext.
        consultantsAdapter = new ConsultantsViewPagerAdapter(this, "Oferta dla firm");

        doGetOfferFirmInfo();




    }

    private void doGetOfferFirmInfo() {

        progressHelper.start();

        // The subscription is added to subscriptions, which the base activity holds.
        subscriptions.add(apiService
                .offerFirmInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<OfferFirmInfo>() {
                    @Override
                    public final void onCompleted() {

                        // On success this runs after onNext and hides the progress. On failure
                        // onError ends it instead.
                        progressHelper.hide();

                    }

                    @Override
                    public final void onError(Throwable e) {

                        // String.valueOf turns a null message into the text "null", because the
                        // Android log call needs a non-null message.
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(OfferFirmInfo offerFirmInfo) {

                        // JavaScript is enabled before the page loads so that any scripts in the
                        // description can run.
                        wvOfferFirmInfo.getSettings().setJavaScriptEnabled(true);

                        // Backslashes are removed from the description, which is then wrapped in a
                        // body with a white background and grey text. With a null base URL the
                        // page has no base for relative links.
                        wvOfferFirmInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">"
                                        +offerFirmInfo.getModuleInfo().getDescription().replace("\\","")
                                        +"</body></html>",
                                "text/html; charset=UTF-8", "UTF-8", null);

                        consultantsAdapter.updateConsultants(offerFirmInfo.getConsultants());
                        viewPagerConsultants.setAdapter(consultantsAdapter);
                        // The indicator is bound only after the pager has its adapter, which the
                        // indicator reads when it is bound.
                        mIndicator.setViewPager(viewPagerConsultants);

                        // The same stripped description and consultant list are cached along with
                        // DateToDays of today. The raw cast requires the consultants list to be an
                        // ArrayList at runtime.
                        tinydb.putInt("service_date", DateToDays(new Date()));
                        tinydb.putString("service_description", offerFirmInfo.getModuleInfo().getDescription().replace("\\", ""));
                        tinydb.putListObject("service_consultant",  (ArrayList) offerFirmInfo.getConsultants());

                    }
                }));

    }
}
