/*
 * Lists history types by name. The row for the type named "Inne" also shows the text given to
 * setAdditional in parentheses, for example "Inne (winter tyres)".
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.HistoryType;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class HistoryTypeArrayAdapter extends ArrayAdapter<HistoryType> {

    /**
     * Null until setAdditional is called; null or empty leaves the "Inne" row plain.
     */
    private String additional;

    public HistoryTypeArrayAdapter(Context context, int textViewResourceId, List<HistoryType> historyTypes) {
        super(context, textViewResourceId, historyTypes);
    }

    /**
     * Does not refresh the list, so visible rows change only when they are bound again.
     */
    public void setAdditional(String message) {
        additional = message;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_history_type, parent, false);
        }

        TextView tvHistoryType = ViewHolder.get(view, R.id.tv_history_type);
        HistoryType historyType = getItem(position);
        // Exact, case-sensitive comparison; a type with a null name throws NullPointerException
        // here.
        if (historyType.getName().equals("Inne") && !TextUtils.isEmpty(additional)) {
            tvHistoryType.setText(historyType.getName() + " (" + additional +")");
        } else {
            tvHistoryType.setText(historyType.getName());
        }

        return view;
    }
}
