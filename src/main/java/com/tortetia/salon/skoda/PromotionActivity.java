/*
 * Shows one promotion passed in the intent and lets the user register interest in it. onCreate
 * fills the title, image and description from the promotion extra. onResume starts the progress
 * display and posts a GetUserEvent, and the ResponseUserEvent handler stores the user and hides
 * the progress display. The interested button then sends a booking request for that user and
 * promotion, and either a thank-you message or the first error is shown through the progress
 * helper.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetia.salon.skoda.api.model.Promotion;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.PromotionBookingResponse;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PromotionActivity extends BaseAppCompatActivity {
    private static final String TAG = "PromotionActivity";

    private ProgressStandardHelper progressHelper;
    /**
     * Null until the first ResponseUserEvent arrives. The handler stores whatever the event
     * carries, including null.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        progressHelper = new ProgressStandardHelper(this, true, true);
        // The promotion extra must be present, because its title, image and description are read
        // from it directly.
        final Promotion promotion = this.getIntent().getParcelableExtra("promotion");

        TextView  tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(promotion.getTitle());

        ImageView imgPromotion = (ImageView) findViewById(R.id.img_promotion);
        // An empty image string hides the view. Any other value is loaded by Picasso, with a
        // placeholder shown while loading.
        if(!promotion.getImage().isEmpty()) {
            imgPromotion.setVisibility(View.VISIBLE);
            Picasso.with(getApplicationContext()).load(promotion.getImage()).placeholder(R.drawable.img_logoforceimage).fit().centerInside().into(imgPromotion);
        }else{
            imgPromotion.setVisibility(View.GONE);
        }
        WebView wvContent = (WebView) findViewById(R.id.wv_description);
        // Backslashes are removed before the description is embedded in a page with a white
        // background and grey text, the same wrapping NotificationActivity uses.
        wvContent.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + promotion.getDescription().replace("\\","") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);


        final Button btnInterested = (Button) findViewById(R.id.btn_interested);
        btnInterested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the user stored by onResponseUserEvent; before that response the user is
                // asked for again and the tap must be repeated.
                if (user != null) {
                    doInterested(user.getIdUser(), promotion.getIdPromotion());
                } else {
                    Toast.makeText(PromotionActivity.this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
                    BusProvider.getInstance().post(new GetUserEvent());
                }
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
        // The progress display covers the wait for the user, and onResponseUserEvent hides it.
        progressHelper.start();
        BusProvider.getInstance().post(new GetUserEvent());

    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this); }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent) {
        user = responeUserEvent.getUser();
        progressHelper.hide();
    }

    private void doInterested(Long idUser, Long idPromotion){
        progressHelper.start();
        // The subscription is added to the inherited subscriptions collection, not left untracked.
        // Callbacks run on the main thread, so they can update the helper directly.
        subscriptions.add(apiService.promotionBooking(idUser,idPromotion).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PromotionBookingResponse>() {
                    @Override
                    public final void onCompleted()
                    {

                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG,String.valueOf(e.getMessage()));

                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(PromotionBookingResponse promotionBookingResponse) {
                        // An empty error list counts as a successful booking. Otherwise only the
                        // first error is shown, through its toString.
                        if (promotionBookingResponse.getErrors().size() == 0) {
                            progressHelper.showMessage("Dziękujemy za zainteresowanie promocją");
                            progressHelper.onComplete();
                        }else{
                            progressHelper.showMessage(promotionBookingResponse.getErrors().get(0).toString());
                            progressHelper.onComplete();
                        }

                    }
                }));
    }
}
