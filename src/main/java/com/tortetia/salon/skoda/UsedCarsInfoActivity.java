/*
 * Shows a used-car info page in a WebView and a swipeable pager of consultants, plus two buttons
 * that open the used-car list and the repurchase screen. onCreate binds the views, creates the
 * consultant adapter with its e-mail subject, wires the buttons and then calls doUsedCarsInfo.
 * That method subscribes to apiService.usedCarsInfo off the main thread. Its onNext fills the
 * WebView and the pager, then writes a date, the description and the consultants into the
 * inherited tinydb storage. No connectivity check precedes this request, so a missing connection
 * shows up through onError.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tortetia.salon.skoda.adapters.ConsultantsViewPagerAdapter;
import com.tortetia.salon.skoda.api.model.Consultant;
import com.tortetia.salon.skoda.api.response.UsedCarsInfo;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UsedCarsInfoActivity extends BaseAppCompatActivity {

    private static final String TAG = "UsedCarsInfoActivity";

    private WebView wvUsedCarsInfo;
    private ViewPager viewPagerConsultants;
    private CirclePageIndicator mIndicator;
    private ConsultantsViewPagerAdapter consultantsAdapter;

    private ProgressStandardHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_used_cars_info);
        progressHelper = new ProgressStandardHelper(this, true, true);
        wvUsedCarsInfo = (WebView) findViewById(R.id.wv_used_cars_info);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        viewPagerConsultants = (ViewPager) findViewById(R.id.view_pager_consultants);
        // The second argument becomes the subject of every e-mail sent to a consultant from this
        // pager.
        consultantsAdapter = new ConsultantsViewPagerAdapter(this, "Auta używane");

        Button btnUsedCars = (Button) findViewById(R.id.btn_used_cars_offer);
        btnUsedCars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent usedCarsIntent = new Intent(UsedCarsInfoActivity.this, UsedCarsActivity.class);
                startActivity(usedCarsIntent);
            }
        });

        Button btnRepurchase = (Button) findViewById(R.id.btn_used_cars_repurchase);
        btnRepurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent repurchaseIntent = new Intent(UsedCarsInfoActivity.this, RepurchaseActivity.class);
                startActivity(repurchaseIntent);
            }
        });

        doUsedCarsInfo();
    }

    private void doUsedCarsInfo() {
        // Progress starts before subscribing so it shows while the request runs. It ends through
        // hide in onCompleted, or through onComplete after a message in onError.
        progressHelper.start();
        subscriptions.add(apiService.usedCarsInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UsedCarsInfo>() {
                    @Override
                    public void onCompleted() {
                        progressHelper.hide();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        // The raw exception message is shown to the user. It can be null, which is
                        // why the log line wraps it in String.valueOf.
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public void onNext(UsedCarsInfo usedCarsInfoResponse) {
                        // JavaScript is enabled before loading, so scripts inside the served
                        // description can run.
                        wvUsedCarsInfo.getSettings().setJavaScriptEnabled(true);
                        // Backslashes are stripped from the description, which is then wrapped in
                        // a minimal HTML page with a white background and grey text. With a null
                        // base URL the page loads as about:blank.
                        wvUsedCarsInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + usedCarsInfoResponse.getModuleInfo().getDescription().replace("\\", "") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);
                        consultantsAdapter.updateConsultants(usedCarsInfoResponse.getConsultants());
                        // The indicator is attached only after the pager has its adapter, because
                        // setViewPager needs the pager's adapter.
                        viewPagerConsultants.setAdapter(consultantsAdapter);
                        mIndicator.setViewPager(viewPagerConsultants);

                        // Caches the response under keys prefixed service_: today's date converted
                        // by DateToDays, the same cleaned description shown above, and the
                        // consultants.
                        tinydb.putInt("service_date", DateToDays(new Date()));
                        tinydb.putString("service_description", usedCarsInfoResponse.getModuleInfo().getDescription().replace("\\", ""));
                        // The cast requires getConsultants to return an ArrayList; any other List
                        // type would throw ClassCastException here.
                        tinydb.putListObject("service_consultant", (ArrayList<Consultant>) usedCarsInfoResponse.getConsultants());
                    }
                }));
    }
}
