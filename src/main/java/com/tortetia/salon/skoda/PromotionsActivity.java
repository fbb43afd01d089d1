/*
 * Shows the promotions of one category, whose id comes from the launching intent's "idCategory"
 * extra. onCreate hides the message container, starts the progress helper and requests the
 * promotions from apiService. The request runs on a new background thread, and its results are
 * delivered on the main thread. When the response arrives, onNext fills the list with a new
 * adapter, or shows the message container when the list is empty. Tapping a row opens
 * PromotionActivity with that Promotion as the "promotion" extra. A failed request shows the
 * exception message through the progress helper.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortetia.salon.skoda.adapters.PromotionsBaseAdapter;
import com.tortetia.salon.skoda.api.model.Promotion;
import com.tortetia.salon.skoda.api.response.Promotions;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PromotionsActivity extends BaseAppCompatActivity {

    private static final String TAG = "PromotionActivity";
    private ProgressStandardHelper progressHelper;
    private ListView lvPromotions;
    private View messageContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);
        messageContainerView = findViewById(R.id.promotions_message_container);
        // The message container stays hidden until a response proves the list empty, so it does
        // not show while loading.
        messageContainerView.setVisibility(View.GONE);
        progressHelper = new ProgressStandardHelper(this, false, true);
        lvPromotions = (ListView)findViewById(R.id.list_promotions);
        // A missing extra gives 0, and that 0 is passed to the API unchanged.
        int idCategory = getIntent().getIntExtra("idCategory", 0);
        doGetPromotions(idCategory);
        lvPromotions.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The list's adapter is only set in onNext for a non-empty response, so rows exist
                // to tap only after such a response.
                Promotion promotion = (Promotion)parent.getAdapter().getItem(position);
                Intent intent = new Intent(PromotionsActivity.this, PromotionActivity.class);
                intent.putExtra("promotion", promotion);
                startActivity(intent);
            }
        });
    }

    private void doGetPromotions(int idCategory){
        progressHelper.start();
        // The subscription joins the inherited subscriptions collection. Callbacks are moved to
        // the main thread because they change views.
        subscriptions.add(apiService.promotions(idCategory)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Promotions>() {
                    @Override
                    public final void onCompleted() {
                        Log.v(TAG, "Promotions completed");
                        // The progress helper is hidden only on success; the error path uses
                        // showMessage and onComplete instead.
                        progressHelper.hide();
                    }
                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }
                    @Override
                    public final void onNext(Promotions promotions) {
                        Log.i(TAG, "Liczba promocji" + promotions.getPromotions().size());
                        // Each branch sets both views, so exactly one of them is visible. For
                        // example, 3 promotions give a visible 3-row list; 0 promotions hide the
                        // list and show the message container.
                        if(promotions.getPromotions().size() > 0) {
                            // A fresh adapter is built for every emission, replacing any earlier
                            // one.
                            PromotionsBaseAdapter adapter = new PromotionsBaseAdapter(PromotionsActivity.this);
                            adapter.updatePromotions(promotions.getPromotions());
                            lvPromotions.setAdapter(adapter);
                            messageContainerView.setVisibility(View.GONE);
                            lvPromotions.setVisibility(View.VISIBLE);
                        }
                        else{
                            messageContainerView.setVisibility(View.VISIBLE);
                            lvPromotions.setVisibility(View.GONE);
                        }
                    }
                }));
    }
}
