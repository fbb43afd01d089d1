/*
 * Financial services screen. onCreate reads the cached user from TinyDB and requests financial
 * info for that user's location, or a null location when no user is cached. The response fills a
 * WebView with the description and a consultants pager with its dot indicator, and all three are
 * cached. A booking button asks for confirmation and then sends a booking request for the current
 * user, whose field is refreshed by a ResponseUserEvent after each onResume posts GetUserEvent.
 * Two more buttons open the products list (network required) and an external calculator page in
 * the browser.
 */
package com.tortetia.salon.skoda;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.tortetia.salon.skoda.adapters.ConsultantsViewPagerAdapter;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.FinancialBooking;
import com.tortetia.salon.skoda.api.response.FinancialInfo;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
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

public class FinancialActivity extends BaseAppCompatActivity {

    // Logger Tag
    private static final String TAG = "FinancialActivity";
    // Views
    private ProgressStandardHelper progressHelper;
    private WebView wvFinancialInfo;

    /**
     * The consultants pager is given its adapter only after the first response, so it stays empty
     * until then.
     */
    private ViewPager viewPagerConsultants;
    private ConsultantsViewPagerAdapter consultantsAdapter;
    private CirclePageIndicator mIndicator;

    // Fields
    protected TinyDB tinydb;
    /**
     * Starts from the TinyDB copy and is replaced by each ResponseUserEvent; it may still be null
     * when booking is tapped.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_financial);
        progressHelper = new ProgressStandardHelper(this, true, true);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        wvFinancialInfo = (WebView) findViewById(R.id.wv_financial_info);

        viewPagerConsultants = (ViewPager) findViewById(R.id.view_pager_consultants);
        consultantsAdapter = new ConsultantsViewPagerAdapter(FinancialActivity.this, "Finanse i ubezpieczenie");

        Button btnFinancialBooking = (Button) findViewById(R.id.btn_financial_booking);
        btnFinancialBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Connectivity is checked here before the dialog, and again inside
                // doFinancialBooking after confirmation.
                if (!TortetiaUtils.isNetworkConnection(FinancialActivity.this)) {
                    showNetworkMessage(FinancialActivity.this);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FinancialActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle("Uwaga!");
                    builder.setMessage(getString(R.string.prompt_insurance_request));
                    builder.setPositiveButton("Zapytaj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a user, a toast is shown and GetUserEvent is posted again,
                            // so a later tap can succeed once the response sets the field.
                            if (user != null) {
                                doFinancialBooking(user.getIdUser());
                            } else {
                                Toast.makeText(FinancialActivity.this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
                                BusProvider.getInstance().post(new GetUserEvent());
                            }
                        }
                    });
                    // A null listener just closes the dialog without sending anything.
                    builder.setNegativeButton("Anuluj", null);
                    builder.show();
                }

            }
        });

        Button btnFinancialProd = (Button) findViewById(R.id.btn_financial_prod);
        btnFinancialProd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TortetiaUtils.isNetworkConnection(FinancialActivity.this)) {
                    showNetworkMessage(FinancialActivity.this);
                } else {
                    startActivity(new Intent(FinancialActivity.this, FinancialProductsActivity.class));
                }
            }
        });

        Button btnEasyDrive = (Button) findViewById(R.id.btn_easy_drive);
        btnEasyDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed web page in the browser with no connectivity check.
                doGetEasyDrive();
            }
        });

        // Get TinyDB Object
        tinydb = new TinyDB(getApplicationContext());
        // URL Parameter
        this.user = (User) tinydb.getObject("user", User.class);
        // GET Financial
        doGetFinancialInfo(this.user != null ? this.user.getIdLocation() : null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * idLocation may be null when no user was cached, and it is passed on unchanged to
     * apiService.financialInfo.
     */
    private void doGetFinancialInfo(Long idLocation) {

        progressHelper.start();
        subscriptions.add(apiService.financialInfo(idLocation)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FinancialInfo>() {
                    @Override
                    public final void onCompleted() {
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(FinancialInfo financialInfo) {
                        wvFinancialInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">"+financialInfo.getModuleInfo().getDescription().replace("\\","")+"</body></html>", "text/html; charset=UTF-8", "UTF-8", null);
                        // Consultants go into the adapter before it is attached. The indicator is
                        // bound afterwards because it reads the page count from the pager's
                        // adapter.
                        consultantsAdapter.updateConsultants(financialInfo.getConsultants());
                        viewPagerConsultants.setAdapter(consultantsAdapter);
                        mIndicator.setViewPager(viewPagerConsultants);
                        tinydb.putInt("financial_date",DateToDays(new Date()));
                        tinydb.putString("financial_description",financialInfo.getModuleInfo().getDescription().replace("\\",""));
                        // getConsultants must return an ArrayList instance for this cast to
                        // succeed.
                        tinydb.putListObject("financial_consultant",(ArrayList)financialInfo.getConsultants());
                    }
                }));
    }

    private void doFinancialBooking(Long idUser) {
        if (!TortetiaUtils.isNetworkConnection(this)) {
            showNetworkMessage(this);
        } else {
            // The spinner started here is ended by onCompleted, by onError, or by the error branch
            // in onNext.
            progressHelper.start();
            subscriptions.add(apiService.financialBooking(idUser)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<FinancialBooking>() {
                        @Override
                        public final void onCompleted() {
                            // The success message is shown when the stream completes, not in
                            // onNext. An error, or a response with errors, therefore never shows it.
                            progressHelper.showMessage(getString(R.string.prompt_financial_contact));
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onError(Throwable e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                            progressHelper.showMessage(e.getMessage());
                            progressHelper.onComplete();
                        }

                        @Override
                        public final void onNext(FinancialBooking financialBooking) {
                            Log.v(TAG, "Wysłano zapytanie");
                            // Only the first error string is shown. Unsubscribing stops any later
                            // callbacks for this request.
                            if (financialBooking.getErrors() != null && financialBooking.getErrors().size() > 0) {
                                progressHelper.showMessage(financialBooking.getErrors().get(0));
                                progressHelper.onComplete();
                                unsubscribe();
                            }
                        }
                    }));
        }

    }

    private void doGetEasyDrive() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("http://www.skoda-auto.pl/finansowanie/kalkulator"));
        startActivity(browserIntent);
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event) {
        // The user is replaced on every response, so booking always uses the most recently
        // delivered user.
        this.user = event.getUser();
    }
}
