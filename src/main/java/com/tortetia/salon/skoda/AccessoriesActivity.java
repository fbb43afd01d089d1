/*
 * Shows the accessories screen: on creation it fetches accessories information for the stored
 * user's location, renders the returned description in a web view and pages through the returned
 * consultants with a circle indicator. A progress overlay is started before the request, and the
 * subscriber either closes it or turns it into an error message. After a successful load the
 * description and consultants are cached in TinyDB together with a day value. Two buttons open the
 * promotions list for the accessories category and the order form, each only when a network
 * connection is present.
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
import com.tortetia.salon.skoda.api.ITortetiaService;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.AccessoriesInfo;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.utils.TinyDB;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AccessoriesActivity extends BaseAppCompatActivity {

    private final static String TAG = "AccessoriesActivity";
    private WebView wvAccessories;
    private CirclePageIndicator mIndicator;
    private ViewPager viewPagerConsultants;
    private ConsultantsViewPagerAdapter consultantsAdapter;
    private ProgressStandardHelper progressHelper;
    protected TinyDB tinydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accessories);

        wvAccessories = (WebView) findViewById(R.id.wv_accessories);

        this.viewPagerConsultants = (ViewPager) findViewById(R.id.view_pager_consultants);
        this.mIndicator= (CirclePageIndicator)findViewById(R.id.indicator);
        // The adapter is created with a fixed category label but gets no consultants until onNext,
        // so the pager stays empty until a response arrives.
        this.consultantsAdapter = new ConsultantsViewPagerAdapter(this, "Akcesoria i części");
        this.progressHelper = new ProgressStandardHelper(this,false,true);
        // The overlay is shown before the request goes out and stays until onCompleted hides it or
        // onError replaces it with the error message.
        this.progressHelper.start();

        this.tinydb = new TinyDB(this.getApplicationContext());

        User user = (User) tinydb.getObject("user", User.class);
        // With no user saved under "user", null is sent as the location id and the request still
        // goes out.
        doGetAccessoriesInfo(user != null ? user.getIdLocation() : null);

        Button btnPromotions = (Button)findViewById(R.id.btn_accessories_promotions);
        btnPromotions.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Both buttons check connectivity before starting the next screen and otherwise
                // show the network message instead.
                if(TortetiaUtils.isNetworkConnection(AccessoriesActivity.this)) {
                    Intent intent = new Intent(AccessoriesActivity.this, PromotionsActivity.class);
                    intent.putExtra("idCategory", ITortetiaService.PROMOTION_ACCESSORIES);
                    startActivity(intent);
                }else{
                    showNetworkMessage(AccessoriesActivity.this);
                }
            }
        });

        Button btnAccessoriesOrder = (Button)findViewById(R.id.btn_accessories_order);
        btnAccessoriesOrder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if(TortetiaUtils.isNetworkConnection(AccessoriesActivity.this)) {
                    Intent intent = new Intent(AccessoriesActivity.this, AccessoriesOrderActivity.class);
                    startActivity(intent);
                }else{
                    showNetworkMessage(AccessoriesActivity.this);
                }
            }
        });
    }

    private void doGetAccessoriesInfo(Long idLocation) {

        // Logs the day value stored by the last successful load next to the current one; the
        // stored value is written in onNext.
        Log.e(TAG, " "+this.tinydb.getInt("accessories_date")+" "+DateToDays(new Date()));

            // The request runs on a new thread and its callbacks come back on the main thread,
            // which the view updates in onNext need; the subscription is kept in the inherited
            // subscriptions collection.
            subscriptions.add(apiService.accessoriesInfo(idLocation)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<AccessoriesInfo>() {
                        @Override
                        public final void onCompleted() {
                            Log.v(TAG, "Accessories completed");
                            progressHelper.hide();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Log.e(TAG, "doGetDefaultAccessoriesInfo:" + e.getMessage());
                            progressHelper.showMessage(e.getMessage());
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(AccessoriesInfo accessoriesInfo) {
                            Log.e(TAG, "konsultanci:" + accessoriesInfo.getConsultants().size());

                            // Backslashes are stripped from the description before it is wrapped
                            // in a white page with grey text and loaded with no base URL.
                            wvAccessories.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + accessoriesInfo.getModuleInfo().getDescription().replace("\\", "") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);

                            consultantsAdapter.updateConsultants(accessoriesInfo.getConsultants());
                            // The adapter is updated first and then attached, and the indicator is
                            // bound only after the pager has its adapter.
                            viewPagerConsultants.setAdapter(consultantsAdapter);
                            mIndicator.setViewPager(viewPagerConsultants);

                            // The cache mirrors what was just shown: the same stripped description
                            // and the consultant list, stamped with today's value from DateToDays.
                            tinydb.putInt("accessories_date", DateToDays(new Date()));
                            tinydb.putString("accessories_description", accessoriesInfo.getModuleInfo().getDescription().replace("\\", ""));
                            tinydb.putListObject("accessories_consultant", (ArrayList) accessoriesInfo.getConsultants());
                        }
                    }));
    }
}
