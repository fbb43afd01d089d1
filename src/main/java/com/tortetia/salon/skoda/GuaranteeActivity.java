/*
 * Loads the guarantee text from the API and shows it as a styled HTML page in a WebView. onCreate
 * starts the request behind a progress indicator. The subscriber fills the page on the main
 * thread, then either hides the progress when the request completes or shows the error message.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.tortetia.salon.skoda.api.response.GuarenteeResponse;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GuaranteeActivity extends BaseAppCompatActivity {

    private static final String TAG = "GuaranteeActivity";

    private ProgressStandardHelper progressHelper;
    private WebView wvGuarenteeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guarantee);
        progressHelper = new ProgressStandardHelper(this, true, true);
        wvGuarenteeInfo = (WebView)findViewById(R.id.wv_guarentee_info);
        doGuarenteeInfo();
    }

    private void doGuarenteeInfo() {
        progressHelper.start();

        // Network work runs on a new thread, and the callbacks come back on the main thread, where
        // the WebView has to be used.
        subscriptions.add(apiService.guarantee()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GuarenteeResponse>() {

                    @Override
                    public final void onCompleted() {
                        // This is reached only after a successful response has been handed to the
                        // WebView.
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        // In RxJava, onCompleted is not called after onError, so the error path
                        // ends through the helper's onComplete instead of hide.
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(GuarenteeResponse guarenteeResponse) {
                        // Backslashes are removed before the text is wrapped in a page with a
                        // white background and grey text. The page is passed as it is, not as a
                        // URL, so the '#' of the colours does not cut it off.
                        wvGuarenteeInfo.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + guarenteeResponse.getText().replace("\\", "") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);
                    }
                }));
    }
}
