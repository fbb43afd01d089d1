/*
 * Detail screen for one financial product passed in the launching intent as a Parcelable under the
 * key "product". It shows the title, loads the image with Picasso when its address is non-empty
 * (hiding the image view otherwise), and renders the description as HTML in a WebView.
 */
package com.tortetia.salon.skoda;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetia.salon.skoda.api.model.Product;
import com.squareup.picasso.Picasso;

public class FinancialProductActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_product);

        // The caller must supply this extra; with it absent, product is null and the title line
        // below fails.
        Product product = getIntent().getParcelableExtra("product");

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(product.getTitle());

        ImageView imgFProduct = (ImageView) findViewById(R.id.img_fproduct);
        // getImage must be non-null. An empty string hides the view, and otherwise the placeholder
        // shows until the image loads.
        if (!product.getImage().isEmpty()) {
            Picasso
                    .with(getApplicationContext())
                    .load(product.getImage())
                    .placeholder(R.drawable.img_logoforceimage)
                    .fit()
                    .centerInside()
                    .into(imgFProduct);
            imgFProduct.setVisibility(View.VISIBLE);
        } else {
            imgFProduct.setVisibility(View.GONE);
        }


        WebView wvContent = (WebView) findViewById(R.id.wv_description);
        // Backslashes are stripped before the description is wrapped in the same white-and-grey
        // HTML body the other screens use.
        wvContent.loadDataWithBaseURL(null, "<html><head></head><body style=\"background-color:#fff;color:#b3b3b3\">" + product.getDescription().replace("\\", "") + "</body></html>", "text/html; charset=UTF-8", "UTF-8", null);


    }

}
