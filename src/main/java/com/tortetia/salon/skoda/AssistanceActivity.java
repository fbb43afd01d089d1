/*
 * Lets the user phone assistance and open the guarantee screen. The number is not in the layout:
 * each onResume posts a GetDefaultPhone request on the bus, and onResponseDefaultPhone keeps the
 * reply's phone in a field that the call button reads. The screen is registered with the bus only
 * between onStart and onStop, so replies posted while it is hidden are not received.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;

import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultPhone;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.squareup.otto.Subscribe;

/**
 * Assistance screen: calls the assistance phone of the user's location and opens the mobility
 * guarantee text. The phone comes from WorkerService's cache, so calling works offline.
 */
public class AssistanceActivity extends BaseAppCompatActivity {
    /**
     * Request code sent with the CALL_PHONE permission request, so a result for this request can
     * be told apart from other requests of this screen.
     */
    private static final int REQUEST_CALL_PHONE = 1;
    private String assistancePhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistance);

        Button btnCall = (Button) findViewById(R.id.btn_assistance_call);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // assistancePhone is only ever set by onResponseDefaultPhone.
                String url = "tel:0048" + assistancePhone;
                // The stored number gets the 0048 prefix and the tel: scheme, so a reply of
                // 123456789 gives tel:0048123456789.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                // ACTION_CALL dials at once and needs CALL_PHONE at runtime. Without that
                // permission, the permission is requested instead and this tap places no call, so
                // the user must tap again after granting it.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivity(callIntent);
                } else {
                    ActivityCompat.requestPermissions(AssistanceActivity.this, new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
                }
            }
        });

        Button btnGuarantee = (Button) findViewById(R.id.btn_guarantee);
        btnGuarantee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When there is no network the guarantee screen is not opened, and the base class
                // shows a snackbar that offers the system settings.
                if (!TortetiaUtils.isNetworkConnection(AssistanceActivity.this))
                    showNetworkMessage(AssistanceActivity.this);
                else
                    startActivity(new Intent(AssistanceActivity.this, GuaranteeActivity.class));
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
        // Posted after the onStart registration, so the reply reaches onResponseDefaultPhone.
        BusProvider.getInstance().post(new GetDefaultPhone(GetDefaultPhone.PHONE_ASSISTANCE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseDefaultPhone(ResponseDefaultPhone response) {
        assistancePhone = response.getPhone();
    }
}
