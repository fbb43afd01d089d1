/*
 * Entertainment screen. onCreate requests entertainment info from apiService, renders its HTML
 * description in a WebView, and caches the description with a day stamp in tinydb. The social
 * button's link comes from a chain of bus events: each onResume posts GetUserEvent, the user
 * response stores the user and posts GetLocationsEvent, and the locations response copies the fb
 * link of the location whose id matches the user's. Because the bus is registered only between
 * onStart and onStop, fb stays null until that chain finishes.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.EntertainmentInfo;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EntertainmentActivity extends BaseAppCompatActivity {

    // Logger Tag
    private static final String TAG = "Entertainment";
    // Views
    private WebView wvEInfo;
    private ProgressStandardHelper progressHelper;

    /**
     * Link for the social button, filled by onResponseLocationsEvent; null until a matching
     * location has arrived.
     */
    private String fb;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entertainment);
        wvEInfo = (WebView) findViewById(R.id.wv_entertainment_info);

        // View Progress
        progressHelper = new ProgressStandardHelper(this, true, true);
        // The play button opens GameActivity without any network check.
        Button btnPlay = (Button) findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EntertainmentActivity.this, GameActivity.class));
            }
        });

        doGetEntertainmentInfo();

        Button btnFB = (Button) findViewById(R.id.btn_social_fb);
        btnFB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(getOpenFacebookIntent(fb));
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
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * getPackageInfo throws when the named package is not installed, so the catch branch opens fb
     * as a plain view intent. When the package is present, fb is used if non-empty, otherwise a
     * fixed place URI.
     */
    public Intent getOpenFacebookIntent(String fb) {
        Intent i;
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            if (!TextUtils.isEmpty(fb)) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(fb));
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://place/fw?pid=100000000000000"));
            }
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(fb));
        }
        return i;
    }

    private void doGetEntertainmentInfo() {
        // The spinner starts here. onCompleted hides it, while onError shows the error text and
        // then calls onComplete.
        progressHelper.start();
        subscriptions.add(apiService.entertainmentInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<EntertainmentInfo>() {
                    @Override
                    public final void onCompleted() {
                        progressHelper.hide();
                    }
                    @Override
                    public final void onError(Throwable e) {
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }
                    @Override
                    public final void onNext(EntertainmentInfo entertainmentInfo) {
                        // Backslashes are stripped from the description, which is then wrapped in
                        // a body with a white background and grey text. A null base URL means
                        // relative links in it have no base.
                        wvEInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">"+entertainmentInfo.getModuleInfo().getDescription().replace("\\","")+"</body></html>", "text/html; charset=UTF-8", "UTF-8", null);
                        // Today's DateToDays value and the cleaned description are stored together
                        // under the entertainment_ keys each time a response arrives.
                        tinydb.putInt("entertainment_date",DateToDays(new Date()));
                        tinydb.putString("entertainment_description",entertainmentInfo.getModuleInfo().getDescription().replace("\\",""));
                    }
                }));
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent) {
        // The user is stored before locations are requested, so onResponseLocationsEvent can read
        // it when matching ids.
        this.user = responeUserEvent.getUser();
        BusProvider.getInstance().post(new GetLocationsEvent());
    }

    @Subscribe
    public void onResponseLocationsEvent(ResponseLocationsEvent event) {
        // The loop has no break: if several locations share the user's id, the last one's link
        // wins, and if none match, fb keeps its previous value.
        for (int i = 0; i < event.getLocations().size(); i++) {
            if (user.getIdLocation() == event.getLocations().get(i).getIdLocation()) {
                this.fb = event.getLocations().get(i).getFb();
            }
        }
    }
}
