/*
 * Shows a notification's title and its HTML description, each only when the matching intent extra
 * is present.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

public class NotificationActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        if(getIntent().hasExtra("title")){
            TextView  tvTitle = (TextView) findViewById(R.id.tv_notification_title);
            tvTitle.setText(getIntent().getStringExtra("title"));
        }

        if(getIntent().hasExtra("description")){

            WebView wvDescription = (WebView) findViewById(R.id.wv_notification_description);


            // Backslashes are stripped, and the description is wrapped in a page with a white
            // background and grey text. With a null base URL, the page loads as about:blank.
            wvDescription.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + getIntent().getStringExtra("description").replace("\\","") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);

        }
    }
}
