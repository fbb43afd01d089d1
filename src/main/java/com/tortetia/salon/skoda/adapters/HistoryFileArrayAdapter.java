/*
 * Shows HistoryFile items in a list, one row per file holding its name. The resource id given to
 * the constructor goes to ArrayAdapter, while rows are inflated from list_row_history_files.
 */
package com.tortetia.salon.skoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tortetia.salon.skoda.R;
import com.tortetia.salon.skoda.api.model.HistoryFile;
import com.tortetia.salon.skoda.patterns.ViewHolder;

import java.util.List;

public class HistoryFileArrayAdapter extends ArrayAdapter<HistoryFile> {

    public HistoryFileArrayAdapter(Context context, int textViewResourceId, List<HistoryFile> historyFiles) {
        super(context, textViewResourceId, historyFiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_history_files, parent, false);
        }

        TextView tvHistoryFile = ViewHolder.get(view, R.id.tv_history_file_name);
        HistoryFile historyFile = getItem(position);
        // The text is set on every bind, so a recycled row never keeps the previous file's name.
        tvHistoryFile.setText(historyFile.getFileName());

        return view;
    }
}
