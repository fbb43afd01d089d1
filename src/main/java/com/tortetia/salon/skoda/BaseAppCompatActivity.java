package com.tortetia.salon.skoda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.tortetia.salon.skoda.api.ITortetiaService;
import com.tortetia.salon.skoda.api.TortetiaFactory;
import com.tortetia.salon.skoda.utils.TinyDB;
import com.tortetia.salon.skoda.widget.ActionbarView;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of every app screen except the launch and nanny screens. It prepares the API service, the
 * TinyDB store and the shared dialogs, and cancels the requests in flight when the screen closes.
 * It does not register with the bus: subclasses do that in onStart and onStop.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    protected ITortetiaService apiService;

    protected TinyDB tinydb;

    protected Activity activity;

    /** The requests in flight, cancelled when the screen is destroyed. */
    protected final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclass code runs, which calls the API right after super.onCreate.
        activity = this;
        tinydb = new TinyDB(getApplicationContext());
        apiService = TortetiaFactory.createRetrofitService(ITortetiaService.class, ITortetiaService.SERVICE_ENDPOINT);
    }

    @Override
    protected void onDestroy() {
        // A request still running must not reach this closed screen.
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    /**
     * Tells the user that there is no network, with an action that opens the system settings.
     * Adapters and fragments pass their context, which is this activity.
     */
    public void showNetworkMessage(Context context) {
        View contentView = findViewById(android.R.id.content);
        if (contentView == null) {
            return;
        }
        Snackbar
                .make(contentView, getString(R.string.prompt_settings_message), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.settings_enable), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setActionTextColor(Color.WHITE)
                .show();
    }

    /**
     * Shows the message in a dialog with an OK button; used for success messages too.
     */
    void showErrorMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.default_modal_title));
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Sets the title of the action bar view; does nothing when the layout has none.
     */
    void setCustomTitle(String title) {
        View actionbar = findViewById(R.id.activity_actionbar);
        if (actionbar instanceof ActionbarView) {
            ((ActionbarView) actionbar).setTitle(title);
        }
    }

    /**
     * The day number of the date (days since 1970-01-01 in the device's time zone), stored with
     * the cached module texts.
     */
    int DateToDays(Date date) {
        long millis = date.getTime();
        return (int) TimeUnit.MILLISECONDS.toDays(millis + TimeZone.getDefault().getOffset(millis));
    }
}
