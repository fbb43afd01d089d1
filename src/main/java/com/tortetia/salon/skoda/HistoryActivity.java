/*
 * Lists the service history of the user's default car and routes taps and bus events to the view,
 * edit and add screens. Each onResume posts GetUserEvent, and the list is fetched only when the
 * ResponseUserEvent reply arrives. That reply also stores the user and car ids, which are reused
 * after a delete. Bus registration spans onStart to onStop, so replies, delete events and edit
 * events are handled only while the screen is visible. One adapter is kept for the activity's
 * whole life and refilled from each response.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.tortetia.salon.skoda.adapters.HistoryBaseAdapter;
import com.tortetia.salon.skoda.api.model.History;
import com.tortetia.salon.skoda.api.response.HistoryList;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.DeleteHistoryProgressEvent;
import com.tortetia.salon.skoda.eventBus.event.DeletedHistoryEvent;
import com.tortetia.salon.skoda.eventBus.event.EditHistoryEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HistoryActivity extends BaseAppCompatActivity {

    private static final String TAG = "HistoryActivity";

    private ProgressStandardHelper progressHelper;

    /**
     * These stay null until the first ResponseUserEvent arrives. The reload after a delete uses
     * these values.
     */
    private Long idUser;
    private Long idCar;
    private HistoryBaseAdapter adapterHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);


        // The adapter is set once, and each response refills it instead of replacing it.
        adapterHistory = new HistoryBaseAdapter(this);

        ListView listView = (ListView) findViewById(R.id.list_history);
        listView.setAdapter(adapterHistory);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doShowHistory((History) parent.getAdapter().getItem(position));
            }
        });

        Button btnHistoryAdd = (Button) findViewById(R.id.btn_history_add);
        btnHistoryAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the edit path, no "history" extra is added here.
                Intent intent = new Intent(HistoryActivity.this, HistoryDetailsActivity.class);
                startActivity(intent);
            }
        });


        progressHelper = new ProgressStandardHelper(this, true, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the screen, for example coming back from the add or edit
        // screen, so the list is refreshed each time. onStart has already registered this
        // activity, so the reply can be received.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent responeUserEvent) {
        idUser = responeUserEvent.getUser().getIdUser();
        idCar = responeUserEvent.getDefaultCarId();
        doHistoryList(responeUserEvent.getUser().getIdUser(), responeUserEvent.getDefaultCarId());
    }


    private void doHistoryList(Long idUser, Long idCar) {
        progressHelper.start();

        subscriptions.add(apiService.historyList(idUser, idCar)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HistoryList>() {

                    @Override
                    public final void onCompleted() {
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, "TAG:" + e.getMessage());
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(HistoryList historyList) {
                        // Replaces the adapter's rows with the fetched history. The progress is
                        // hidden later by onCompleted.
                        adapterHistory.updateHistory(historyList.getCarHistory());
                    }
                }));
    }


    @Subscribe
    public void onDeleteHistoryProgressEvent(DeleteHistoryProgressEvent event) {
        progressHelper.start();
    }

    @Subscribe
    public void onDeletedHistoryEvent(DeletedHistoryEvent event) {
        // A non-empty error list reports only its first entry and leaves the list as it is.
        // Otherwise the list is fetched again with the stored ids.
        if (event.getErrors() != null && event.getErrors().size() > 0) {
            progressHelper.showMessage(event.getErrors().get(0));
            progressHelper.onComplete();
        } else {
            progressHelper.hide();
            doHistoryList(idUser, idCar);
        }
    }

    @Subscribe
    public void onEditHistoryEvent(EditHistoryEvent event) {
        Intent intent = new Intent(HistoryActivity.this, HistoryDetailsActivity.class);
        intent.putExtra("history", event.getHistory());
        startActivity(intent);
    }

    @Subscribe
    public void doShowHistory(History history) {
        Intent intent = new Intent(HistoryActivity.this, HistoryShowActivity.class);
        intent.putExtra("history", history);
        startActivity(intent);
    }
}
