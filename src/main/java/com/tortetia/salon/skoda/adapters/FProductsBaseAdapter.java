/*
 * Binds a list of financial products to rows that each show a title and an optional image. The
 * list is empty until updateFProducts supplies one, and each row is filled from that list when the
 * list view asks for it.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.Product;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * Financial product list showing each product's title and image.
 */
public class FProductsBaseAdapter extends BaseAdapter {

    /**
     * Starts empty rather than null, so getCount returns 0 before the first update.
     */
    private List<Product> products = Collections.emptyList();

    private final Context context;

    public FProductsBaseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object itself and redraws. The list must not be null, because
     * getCount calls size on it.
     */
    public void updateFProducts(List<Product> fetchedProducts) {
        this.products = fetchedProducts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Product getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is also the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;

        // A new row is inflated only when no recycled view is passed in; otherwise the old row is
        // filled again.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row_financial_products, parent, false);
        }

        TextView tvTitle = ViewHolder.get(view, R.id.tv_fproduct_title);
        ImageView imgProduct = ViewHolder.get(view, R.id.img_fproduct);

        Product product = getItem(position);
        tvTitle.setText(product.getTitle());
        // An empty image URL hides the image, as on the product's own screen.
        if (product.getImage() != null && !product.getImage().isEmpty()) {
            // Visibility is set back to visible here because a recycled row may have been hidden
            // for an earlier product without an image.
            imgProduct.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(product.getImage())
                    .placeholder(R.drawable.img_logoforceimage)
                    .fit()
                    .centerInside()
                    .into(imgProduct);
        } else {
            imgProduct.setVisibility(View.GONE);
        }

        return view;
    }
}
