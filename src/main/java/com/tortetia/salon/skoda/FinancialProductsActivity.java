/*
 * Fetches the financial products from the API and shows them in a list, and a tap on a row opens
 * the detail screen for that product. onCreate sets up the view and the progress helper, then
 * starts the request. The subscriber fills the list on the main thread, and the click listener
 * hands the chosen Product to FinancialProductActivity as the "product" extra.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortetia.salon.skoda.adapters.FProductsBaseAdapter;
import com.tortetia.salon.skoda.api.model.Product;
import com.tortetia.salon.skoda.api.response.FinancialProducts;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FinancialProductsActivity extends BaseAppCompatActivity {

    private static final String TAG = "FinancialProducts";

    private ListView lvFinancialProd;
    private ProgressStandardHelper progressHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_products);
        progressHelper = new ProgressStandardHelper(this, false, true);
        lvFinancialProd = (ListView) findViewById(R.id.list_financial_products);
        // The request starts before the click listener is set. This works because rows only exist
        // once onNext installs an adapter, which happens later on the main thread.
        doGetFinancialProducts();

        lvFinancialProd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from whatever adapter the list holds at tap time, so a new
                // adapter from onNext is used without changing this listener.
                Product product = (Product) parent.getAdapter().getItem(position);
                Intent intent = new Intent(FinancialProductsActivity.this, FinancialProductActivity.class);
                intent.putExtra("product", product);
                startActivity(intent);
            }
        });
    }


    /**
     * The request runs on a new thread and its callbacks come back on the main thread so they can
     * touch the views. The subscription goes into the subscriptions collection, which this class
     * does not declare itself.
     */
    private void doGetFinancialProducts() {
        progressHelper.start();

        subscriptions.add(apiService.financialProducts()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FinancialProducts>() {

                    @Override
                    public final void onCompleted() {
                        Log.v(TAG, "Financial products completed");
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        // In RxJava, onCompleted is not called after onError, so on failure the
                        // hide in onCompleted never runs and the helper's onComplete ends the
                        // progress instead.
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(FinancialProducts financialProducts) {
                        Log.i(TAG, "Liczba produktó finansowych" + financialProducts.getProducts().size());

                        // A fresh adapter is built for each emission and replaces the old one, so
                        // the list shows only the latest response.
                        FProductsBaseAdapter adapter = new FProductsBaseAdapter(FinancialProductsActivity.this);
                        adapter.updateFProducts(financialProducts.getProducts());
                        lvFinancialProd.setAdapter(adapter);

                    }
                }));
    }
}
