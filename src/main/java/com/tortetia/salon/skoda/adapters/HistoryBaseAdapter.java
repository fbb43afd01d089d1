/*
 * Lists a car's history entries, and each row shows a title, a date and delete and edit buttons.
 * updateHistory replaces the list and redraws; until it is called the list is empty. Edit posts an
 * EditHistoryEvent on the bus straight away. Delete needs a network connection, then a
 * confirmation dialog, and then posts a progress event followed by a DeleteHistoryEvent. The
 * adapter changes no data itself; whoever subscribes to those events does the work.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tortetia.salon.skoda.BaseAppCompatActivity;
import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.History;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.DeleteHistoryEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteHistoryProgressEvent;
import com.tortetia.salon.skoda.eventBus.event.EditHistoryEvent;
import com.tortetia.salon.skoda.patterns.ViewHolder;
import com.tortetia.salon.skoda.utils.TortetiaUtils;

import java.util.Collections;
import java.util.List;

public class HistoryBaseAdapter extends BaseAdapter {

    private static final String TAG = HistoryBaseAdapter.class.getSimpleName();

    /**
     * Starts as an immutable empty list, so getCount returns 0 before the first update.
     */
    private List<History> history = Collections.emptyList();

    /**
     * Cast to BaseAppCompatActivity when offline, so it must be such an activity; the dialog and
     * the inflater also use it.
     */
    private final Context context;

    public HistoryBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return history.size();
    }

    @Override
    public History getItem(int position) {
        return history.get(position);
    }

    @Override
    public long getItemId(int position) {
        return history.get(position).getIdCarHistory();
    }

    /**
     * Keeps the caller's list by reference; later changes to it appear only after another
     * notifyDataSetChanged.
     */
    public void updateHistory(List<History> fetchedHistory) {
        this.history = fetchedHistory;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row_history, parent, false);
        }

        final History historyItem = getItem(position);

        Button btnHistoryDelete = ViewHolder.get(view, R.id.btn_history_delete);
        btnHistoryDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked before the dialog opens, so no confirmation is shown while offline.
                if (TortetiaUtils.isNetworkConnection(context)) {
                    doDeleteHistory(historyItem);
                } else {
                    ((BaseAppCompatActivity)context).showNetworkMessage(context);
                }
            }
        });

        Button btnHistoryEdit = ViewHolder.get(view, R.id.btn_history_edit);
        btnHistoryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEditHistory(historyItem);
            }
        });

        TextView tvTitle = ViewHolder.get(view, R.id.text_view_history_title);
        TextView tvDate = ViewHolder.get(view, R.id.text_view_history_date);

        tvTitle.setText(historyItem.getTitle());
        // Shows only the first ten characters of created_at; a shorter string throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        tvDate.setText(historyItem.getCreated_at().substring(0, 10));

        return view;
    }

    private void doDeleteHistory(final History history) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Uwaga!");
        builder.setMessage("Proszę potwierdzić usunięcie: " + history.getTitle());
        builder.setPositiveButton("Usuń", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Checked again because the connection may drop while the dialog is open. The
                // progress event is posted first so subscribers can show progress before handling
                // the delete.
                if (TortetiaUtils.isNetworkConnection(context)) {
                    BusProvider.getInstance().post(new DeleteHistoryProgressEvent());
                    BusProvider.getInstance().post(new DeleteHistoryEvent(history));
                } else {
                    ((BaseAppCompatActivity)context).showNetworkMessage(context);
                }
            }
        });
        // A null listener means cancel just dismisses the dialog.
        builder.setNegativeButton("Anuluj", null);
        builder.show();
    }

    private void doEditHistory(History history) {
        BusProvider.getInstance().post(new EditHistoryEvent(history));
    }
}
