/*
 * Main menu screen with eight buttons that each open another screen. Five of them (service,
 * accessories, financial, used cars, entertainment) first check for a network connection and call
 * showNetworkMessage instead when there is none. onCreate also starts WorkerService if it is not
 * already running. Connectivity is reported through one indefinite Snackbar kept in a field: it is
 * created by onResume or a NetworkDisabledEvent, and dismissed by onResume or a
 * NetworkEnabledEvent. Bus events arrive only between onStart and onStop. onResume also shows a
 * settings dialog whenever notifications are reported disabled.
 */
package com.tortetia.salon.skoda;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.NetworkDisabledEvent;
import com.tortetia.salon.skoda.eventBus.event.NetworkEnabledEvent;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.squareup.otto.Subscribe;

public class DashboardActivity extends BaseAppCompatActivity {


    /**
     * Root layout used as the anchor for the connectivity Snackbar, so it must be found before
     * onResume or a bus event can build one.
     */
    private CoordinatorLayout coordinatorLayout;

    private Button btnCar;
    private Button btnSaloon;
    private Button btnService;
    private Button btnAccessories;
    private Button btnFinancial;
    private Button btnUsedCars;
    private Button btnAssistance;
    private Button btnEntertainment;
    /**
     * Holds the Snackbar that is currently shown, or null. It is reset to null after a dismissal
     * so that the next loss of network builds a fresh one.
     */
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



            setContentView(R.layout.activity_dashboard);

            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.dashboard_container);
        // bringToFront moves the header to the end of its parent's drawing order so it is drawn
        // above its siblings; invalidate then asks the container to redraw in that order.
        View head= findViewById(R.id.header_container);
        head.bringToFront();
        coordinatorLayout.invalidate();

            // The car, saloon and assistance buttons open their screens without the network check
            // the other five buttons perform.
            btnCar = (Button) findViewById(R.id.btn_car);
            btnCar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(DashboardActivity.this, MySkodaActivity.class));
                }
            });

            btnSaloon = (Button) findViewById(R.id.btn_saloon);
            btnSaloon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    startActivity(new Intent(DashboardActivity.this, SaloonActivity.class));
                }
            });

            btnService = (Button) findViewById(R.id.btn_service);
            btnService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // When the check fails no screen is started; only the shared network message
                    // is shown.
                    if(TortetiaUtils.isNetworkConnection(DashboardActivity.this)) {
                        startActivity(new Intent(DashboardActivity.this, ServiceActivity.class));
                    } else {
                        showNetworkMessage(DashboardActivity.this);
                    }
                }
            });

            btnAccessories = (Button) findViewById(R.id.btn_accessories);
            btnAccessories.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(TortetiaUtils.isNetworkConnection(DashboardActivity.this)) {
                        startActivity(new Intent(DashboardActivity.this, AccessoriesActivity.class));
                    } else {
                        showNetworkMessage(DashboardActivity.this);
                    }
                }
            });

            btnFinancial = (Button) findViewById(R.id.btn_financial);
            btnFinancial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(TortetiaUtils.isNetworkConnection(DashboardActivity.this)) {
                        startActivity(new Intent(DashboardActivity.this, FinancialActivity.class));
                    } else {
                        showNetworkMessage(DashboardActivity.this);
                    }
                }
            });

            btnUsedCars = (Button) findViewById(R.id.btn_used_cars);
            btnUsedCars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(TortetiaUtils.isNetworkConnection(DashboardActivity.this)) {
                        startActivity(new Intent(DashboardActivity.this, UsedCarsInfoActivity.class));
                    } else {
                        showNetworkMessage(DashboardActivity.this);
                    }
                }
            });

            btnAssistance = (Button) findViewById(R.id.btn_assistance);
            btnAssistance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                        // No connectivity check here, so this screen opens even offline.
                        startActivity(new Intent(DashboardActivity.this, AssistanceActivity.class));

                }
            });

            btnEntertainment = (Button) findViewById(R.id.btn_entertainment);
            btnEntertainment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(TortetiaUtils.isNetworkConnection(DashboardActivity.this)) {
                        startActivity(new Intent(DashboardActivity.this, EntertainmentActivity.class));
                    } else {
                        showNetworkMessage(DashboardActivity.this);
                    }
                }
            });


            // The running check is done by class name, so a service already started by an earlier
            // launch of this screen is not started again.
            if(!TortetiaUtils.isServiceRunning(getApplicationContext(), WorkerService.class.getName())) {
                startService(new Intent(this, WorkerService.class));
            }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration in onStart pairs with unregister in onStop, so the two Subscribe handlers
        // below only fire while the screen is visible.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sprawdzić czy jest sieć, jeśli nie to zakomunikować
        if(!TortetiaUtils.isNetworkConnection(this)) {
            // A new Snackbar is built only when none exists or the previous one is no longer shown
            // or queued, so repeated resumes while offline do not stack bars.
            if(snackbar == null || snackbar != null && !snackbar.isShownOrQueued()) {
                snackbar = Snackbar
                        .make(coordinatorLayout, getString(R.string.prompt_settings_message), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.settings_enable), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action opens the general system settings screen, not a
                                // specific network page.
                                Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                startActivity(myIntent);
                            }
                        })
                        .setActionTextColor(Color.WHITE);

                snackbar.show();
            }
        } else {
            // When the network is back, the bar is dismissed and the field cleared, matching the
            // state onNetworkEnabledEvent leaves.
            if (snackbar != null && snackbar.isShownOrQueued()) {
                snackbar.dismiss();
                snackbar = null;

            }
        }
        // Sprawdzić czy powiadomienia są włączone i zakomunikować
        if(!TortetiaUtils.isNotificationEnabled(this)) {
            // This runs on every resume, so the dialog reappears each time the screen returns to
            // the front while notifications stay disabled.
            showNotificationInfo();
        }
    }

    private void showNotificationInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.default_modal_title));
        builder.setMessage(getString(R.string.notification_message));
        // Not cancelable: back or an outside touch does not close it, so the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.settings_enable),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(myIntent);
            }
        });
        // The listener is empty; the button only closes the dialog.
        builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }


    /**
     * Uses the same guard and the same bar contents as onResume, so a disconnect reported while
     * visible and one found on resume look identical.
     */
    @Subscribe
    public void onNetworkDisabledEvent(NetworkDisabledEvent event) {
        if(snackbar == null || snackbar != null && !snackbar.isShownOrQueued()) {
            snackbar = Snackbar
                    .make(coordinatorLayout, getString(R.string.prompt_settings_message), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.settings_enable), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent myIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .setActionTextColor(Color.WHITE);

            snackbar.show();
        }
    }

    @Subscribe
    public void onNetworkEnabledEvent(NetworkEnabledEvent event) {
        // Dismisses only when a bar is shown or queued; otherwise the field is left untouched.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

}
