/*
 * Shows one history entry passed in the launching Intent under "history": its title, a list of its
 * types with the entry's additional data, a list of its attachments, and its creation date. Each
 * attachment becomes a HistoryFile row, and tapping a row opens HistoryImageViewActivity with that
 * HistoryFile. The edit button opens HistoryDetailsActivity with the same History and closes this
 * screen.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tortetia.salon.skoda.adapters.HistoryFileArrayAdapter;
import com.tortetia.salon.skoda.adapters.HistoryTypeArrayAdapter;
import com.tortetia.salon.skoda.api.model.Attachment;
import com.tortetia.salon.skoda.api.model.History;
import com.tortetia.salon.skoda.api.model.HistoryFile;

import java.util.ArrayList;
import java.util.List;

public class HistoryShowActivity extends BaseAppCompatActivity {

    private History history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_show);

        // Without the "history" extra, none of the views are filled and no listeners are attached,
        // so the layout shows only its defaults.
        if (getIntent().hasExtra("history")){

            history = (History) getIntent().getExtras().get("history");
            TextView tvTitle = (TextView) findViewById(R.id.tv_history_title);
            tvTitle.setText(history.getTitle());

            ListView listHistoryTypes = (ListView) findViewById(R.id.list_history_types);
            HistoryTypeArrayAdapter adapterHType = new HistoryTypeArrayAdapter(this,R.layout.list_row_history_type, history.getHistoryTypesArray());
            // The adapter gets the entry's additional data after it is built, and before it is
            // attached to the list.
            adapterHType.setAdditional(history.getAdditional());
            listHistoryTypes.setAdapter(adapterHType);

            /* files list */
            ListView listHistoryFiles = (ListView) findViewById(R.id.list_history_files);
            // The adapter is built over this list before any items are added. Each attachment then
            // adds one HistoryFile with its name, its src and the flag true, and the list view is
            // attached only after the loop.
            List<HistoryFile> historyFiles = new ArrayList<>();
            HistoryFileArrayAdapter adapter = new HistoryFileArrayAdapter(this,R.layout.list_row_history_files,historyFiles);
            for(Attachment attachment:history.getAttachments()){
                historyFiles.add(new HistoryFile(attachment.getName(),attachment.getSrc(),true));
            }
            listHistoryFiles.setAdapter(adapter);
            listHistoryFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(HistoryShowActivity.this, HistoryImageViewActivity.class);
                    // The row's item is cast to HistoryFile and passed on as the "historyFile"
                    // extra.
                    intent.putExtra("historyFile",(HistoryFile)parent.getAdapter().getItem(position));
                    HistoryShowActivity.this.startActivity(intent);
                }
            });
            TextView tvDate = (TextView) findViewById(R.id.tv_history_date);
            // Only the first ten characters of created_at's string form are shown. A string
            // shorter than ten characters would throw StringIndexOutOfBoundsException here.
            tvDate.setText(history.getCreated_at().toString().substring(0,10));

            Button btnEdit = (Button) findViewById(R.id.btn_history_edit);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HistoryShowActivity.this, HistoryDetailsActivity.class);
                    // The edit screen receives this History, and this activity finishes right
                    // after, so going back from the edit screen does not return here.
                    intent.putExtra("history", history);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
