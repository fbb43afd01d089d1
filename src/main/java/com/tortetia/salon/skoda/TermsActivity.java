/*
 * Loads the terms text from the API on creation and shows it in a WebView, hiding two action bar
 * icons while the screen is shown. The request runs on a new thread and delivers on the main
 * thread. Server-reported errors in the response are shown as a message in place of the content.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.tortetia.salon.skoda.api.response.Terms;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.widget.ActionbarView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TermsActivity extends BaseAppCompatActivity {
    private static final String TAG = "TermsActivity";
    private ProgressStandardHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        progressHelper = new ProgressStandardHelper(this, true, true);

        doGetTerms();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both action bar icons are hidden again on every resume.
        ImageView imgSettings = (ImageView) ((ActionbarView) findViewById(R.id.activity_actionbar)).findViewById(R.id.view_actionbar_settings);
        imgSettings.setVisibility(View.GONE);

        ImageView myCarsImageView = (ImageView) findViewById(R.id.view_actionbar_my_vw);
        myCarsImageView.setVisibility(View.GONE);
    }

    private void doGetTerms(){
        progressHelper.start();

        subscriptions.add(apiService.getTerms()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Terms>() {
                    // Progress is ended in onNext or onError, so completion has nothing left to
                    // do.
                    @Override
                    public final void onCompleted() {

                    }

                    @Override
                    public final void onError(Throwable throwable) {
                        Log.e(TAG, String.valueOf(throwable.getMessage()));
                        progressHelper.showMessage(throwable.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(Terms response) {

                        // getErrors must not return null; a non-empty list shows its first entry
                        // in place of the terms.
                        if (response.getErrors().size() > 0) {
                            progressHelper.showMessage(response.getErrors().get(0));
                            progressHelper.onComplete();
                        } else {
                            WebView vwTerms = (WebView) findViewById(R.id.wv_terms);
                            // Backslashes are removed from the content before it is wrapped in a
                            // minimal HTML page with fixed colours and a null base URL.
                            vwTerms.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">".concat(response.getContent().replace("\\", "")).concat("</body></html>"), "text/html; charset=UTF-8", "UTF-8", null);
                            progressHelper.hide();
                        }
                    }
                }));
    }
}
