/*
 * Menu screen that leads to four other screens: offer, firm offer, test drive and contact. It also
 * leads to the promotions list. Each destination has both a text label and an image button that do
 * the same thing. Every tap first checks the network connection and either opens the target
 * activity or shows the network message, so none of the next screens is opened offline. The screen
 * keeps no state; all of its work is wiring listeners in onCreate.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortetia.salon.skoda.api.ITortetiaService;
import com.tortetia.salon.skoda.utils.TortetiaUtils;

public class SaloonActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saloon);

        // The label and the image button below it share identical handlers, so a change to one
        // destination must be made in both listeners.
        TextView tvBtnOffer = (TextView) findViewById(R.id.tv_btn_offer);
        tvBtnOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs at tap time, not at creation, so a connection lost after the menu
                // opened is still caught.
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonOfferActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Image twin of the offer label, with the same network check and target.
        ImageButton imgBtnOffer = (ImageButton) findViewById(R.id.img_btn_offer);
        imgBtnOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonOfferActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Firm offer entry; it opens a different activity from the plain offer, but the network
        // rule is the same.
        TextView tvBtnOfferFirm = (TextView) findViewById(R.id.tv_btn_offer_firm);
        tvBtnOfferFirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonOfferFirmActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        ImageButton imgBtnOfferFirm = (ImageButton) findViewById(R.id.img_btn_offer_firm);
        imgBtnOfferFirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonOfferFirmActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Test drive entry, wired the same way as the others.
        TextView tvBtnTestDrive = (TextView) findViewById(R.id.tv_btn_test_drive);
        tvBtnTestDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonTestDriveActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        ImageButton imgBtnTestDrive = (ImageButton) findViewById(R.id.img_btn_test_drive);
        imgBtnTestDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonTestDriveActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Promotions entry; unlike the others it passes an extra to the target activity.
        TextView tvBtnPromotion = (TextView) findViewById(R.id.tv_btn_promotion);
        tvBtnPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    Intent intent = new Intent(SaloonActivity.this,PromotionsActivity.class);
                    // The "idCategory" extra tells PromotionsActivity which category of promotions
                    // to show, here the saloon category. The image button below must pass the same
                    // key and value.
                    intent.putExtra("idCategory", ITortetiaService.PROMOTION_SALOON);
                    startActivity(intent);
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        ImageButton imgBtnPromotion = (ImageButton) findViewById(R.id.img_btn_promotion);
        imgBtnPromotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    Intent intent = new Intent(SaloonActivity.this,PromotionsActivity.class);
                    intent.putExtra("idCategory", ITortetiaService.PROMOTION_SALOON);
                    startActivity(intent);
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Contact entry; it opens the screen with the locations map and call buttons.
        TextView tvBtnContact = (TextView) findViewById(R.id.tv_btn_contact);
        tvBtnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonContactActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

        // Last image twin; its handler matches the contact label's.
        ImageButton imgBtnContact = (ImageButton) findViewById(R.id.img_btn_contact);
        imgBtnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TortetiaUtils.isNetworkConnection(SaloonActivity.this)) {
                    startActivity(new Intent(SaloonActivity.this, SaloonContactActivity.class));
                } else {
                    showNetworkMessage(SaloonActivity.this);
                }

            }
        });

    }

}
