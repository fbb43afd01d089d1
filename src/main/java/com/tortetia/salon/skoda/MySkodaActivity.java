/*
 * Shows the user's default car and its assigned consultant, or asks the user to define a car when
 * there is none. Each onResume posts a GetDefaultCarEvent on the shared bus, and the
 * ResponseDefaultCarEvent handler fills the views. The activity is registered on the bus from
 * onStart to onStop, so registration always comes before the request is posted. With a car, the
 * details and any consultant section are shown, and the call and e-mail buttons are wired to that
 * consultant. Without one, every detail view is hidden and a non-cancelable dialog offers to add a
 * car or to leave.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultCarEvent;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

public class MySkodaActivity extends BaseAppCompatActivity {
    private static final String TAG = "MyAudiActivity";

    /**
     * Holds the whole consultant section. It is kept from onCreate so the response handler can
     * show or hide the section as one unit.
     */
    private View consultantContainerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_skoda);

        consultantContainerView = findViewById(R.id.consultant_container);

        Button btnHistory = (Button) findViewById(R.id.btn_history);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySkodaActivity.this, HistoryActivity.class));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the response handler runs only while the
        // activity is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so the views are rebuilt each time the activity returns to the
        // foreground, for example after the dialog below opened NewCarActivity.
        BusProvider.getInstance().post(new GetDefaultCarEvent());

    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseDefaultCar(final ResponseDefaultCarEvent event){
        final TextView tvModelView = (TextView) findViewById(R.id.tv_model_value);
        final TextView tvVINView = (TextView) findViewById(R.id.tv_vin_value);
        final TextView tvRegisterDate = (TextView) findViewById(R.id.tv_register_date_value);
        final TextView tvInspectionDate = (TextView) findViewById(R.id.tv_inspection_date_value);
        final TextView tvInsuranceDate = (TextView) findViewById(R.id.tv_insurance_date_value);

        final TextView tvConsultant = (TextView) findViewById(R.id.tv_consultant_value);
        final TextView tvConsultantPhone = (TextView) findViewById(R.id.tv_consultant_phone);
        final ImageView imgConsultant = (ImageView) findViewById(R.id.img_consultant);
        final Button btnCall = (Button) findViewById(R.id.btn_consultant_call);
        final Button btnEmail = (Button) findViewById(R.id.btn_consultant_email);

        if (event.getCar() != null) {
            tvModelView.setText(event.getCar().getName());
            tvVINView.setText(event.getCar().getVIN());
            tvRegisterDate.setText(event.getCar().getYear());
            tvInspectionDate.setText(event.getCar().getInspectionDate());
            tvInsuranceDate.setText(event.getCar().getOcDate());


            // Consultant details are read only inside the car branch, so a consultant is never
            // shown without a car.
            if (event.getConsultant() != null) {
                tvConsultant.setText(event.getConsultant().getName() + " - ");
                tvConsultantPhone.setText(event.getConsultant().getPhone());

                Picasso.with(getApplicationContext()).load(event.getConsultant().getPhoto()).placeholder(R.drawable.logo_1200_600).fit().centerInside().into(imgConsultant);
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored phone number is appended to a fixed prefix. For example, a
                        // phone of 123456789 gives the URI tel:0048123456789.
                        String uri = "tel:0048"+event.getConsultant().getPhone();
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                        // ACTION_CALL needs the CALL_PHONE permission. When it is not granted, the
                        // tap does nothing, and no permission is requested here.
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(callIntent);
                        }

                    }
                });

                btnEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The send intent is typed text/plain, so it can be handled by any app
                        // that accepts plain-text sends. EXTRA_EMAIL must be a String array, here
                        // holding only the consultant's address, and the subject and body start
                        // empty.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                        String[] aEmailList = { event.getConsultant().getEmail() };

                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");

                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                        MySkodaActivity.this.startActivity(emailIntent);
                    }
                });
                // The section is shown only after both buttons have listeners for this consultant.
                consultantContainerView.setVisibility(View.VISIBLE);
            }else{
                consultantContainerView.setVisibility(View.GONE);
            }
            // Restores any visibility that an earlier response without a car set to GONE.
            tvModelView.setVisibility(View.VISIBLE);
            tvVINView.setVisibility(View.VISIBLE);
            tvRegisterDate.setVisibility(View.VISIBLE);
            tvInspectionDate.setVisibility(View.VISIBLE);
            tvInsuranceDate.setVisibility(View.VISIBLE);
            tvConsultant.setVisibility(View.VISIBLE);
            tvConsultantPhone.setVisibility(View.VISIBLE);
            imgConsultant.setVisibility(View.VISIBLE);
            btnCall.setVisibility(View.VISIBLE);
            btnEmail.setVisibility(View.VISIBLE);
        }else{
            tvModelView.setVisibility(View.GONE);
            tvVINView.setVisibility(View.GONE);
            tvRegisterDate.setVisibility(View.GONE);
            tvInspectionDate.setVisibility(View.GONE);
            tvInsuranceDate.setVisibility(View.GONE);
            tvConsultant.setVisibility(View.GONE);
            tvConsultantPhone.setVisibility(View.GONE);
            imgConsultant.setVisibility(View.GONE);
            btnCall.setVisibility(View.GONE);
            btnEmail.setVisibility(View.GONE);

            // Not cancelable, so the user must pick a button. The positive button opens
            // NewCarActivity, and the negative one finishes this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setTitle(getString(R.string.default_modal_title));
            builder.setMessage(getString(R.string.prompt_modal_message));
            builder.setCancelable(false);
            builder.setPositiveButton("Zdefiniuj", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // This activity stays underneath. When the new-car screen closes, onResume
                    // posts the request again and the views are rebuilt.
                    Intent intent = new Intent(MySkodaActivity.this,NewCarActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        }


    }
}
