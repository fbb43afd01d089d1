/*
 * Creates or edits one service-history entry. The screen loads the available history types from
 * the API, lets the user tick types in a multi-choice dialog and attach photos taken with the
 * camera, then sends everything as a multipart request. When the launching intent carries a
 * History under "history", its title, additional text, selected types, attachments and creation
 * date fill the form, and saving goes to the update call instead of create. The user and the
 * default car id arrive over the event bus: onResume posts GetUserEvent, onResponseUserEvent
 * stores the answer, and doSaveHistory needs it before sending. A photo goes through the
 * permission check, createImageFile, the camera intent and onActivityResult, with the temp file's
 * path and name kept in fields between those steps.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetia.salon.skoda.adapters.HistoryFileArrayAdapter;
import com.tortetia.salon.skoda.api.model.Attachment;
import com.tortetia.salon.skoda.api.model.History;
import com.tortetia.salon.skoda.api.model.HistoryFile;
import com.tortetia.salon.skoda.api.model.HistoryType;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.HistoryCreate;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HistoryDetailsActivity extends BaseAppCompatActivity {
    /**
     * Request code for the camera capture started in dispatchTakePictureIntent.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Request code for the combined camera and storage permission request, matched in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_CAMERA = 2;
    private static final String TAG = "HistoryDetailsActivity";

    private Calendar myCalendar = Calendar.getInstance();
    private EditText etAdditionalView;
    private EditText etTitleView;

    /**
     * Every type the API offers, filled by doHistoryTypes. It stays null until that call delivers,
     * and while it is null the types dialog does not open.
     */
    private List<HistoryType> historyTypes;
    /**
     * Types the user has ticked. The dialog adds and removes entries with contains and remove, so
     * matching depends on HistoryType equality. When an existing entry is edited, this list is
     * replaced by the one taken from the History.
     */
    private List<HistoryType> historyTypesSelected;
    private HistoryType historyType;
    /**
     * Photos shown in the list and uploaded on save. Entries flagged remote come from an existing
     * entry's attachments; the others are local files taken with the camera.
     */
    private List<HistoryFile> historyFiles;
    private ListView listHistoryFiles;

    private ProgressStandardHelper progressHelper;
    /**
     * Both idUserCar and user come from onResponseUserEvent and stay null until the bus answers.
     */
    private Long idUserCar;
    private User user;
    /**
     * The entry being edited, or null when a new one is being created.
     */
    private History history;

    /**
     * Absolute path and file name of the latest temp file from createImageFile, read back in
     * onActivityResult after the camera returns. They are kept in the saved state because the
     * activity can be recreated while the camera app is in front.
     */
    private String mCurrentPhotoPath;
    private String mCurrentPhotoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_details);

        // Editing mode starts only when the launching intent carries a History under "history".
        if (this.getIntent().hasExtra("history")) {
            history = (History) this.getIntent().getExtras().get("history");
        }

        historyFiles = new ArrayList<>();
        historyTypesSelected = new ArrayList<>();

        progressHelper = new ProgressStandardHelper(this, true, true);

        listHistoryFiles = (ListView) findViewById(R.id.list_history_files);
        // Tapping a row opens that HistoryFile in HistoryImageViewActivity, passed as a parcelable
        // extra.
        listHistoryFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(HistoryDetailsActivity.this, HistoryImageViewActivity.class);
                intent.putExtra("historyFile", (HistoryFile) parent.getAdapter().getItem(position));
                startActivity(intent);
            }
        });
        etTitleView = (EditText) findViewById(R.id.et_history_title);
        etAdditionalView = (EditText) findViewById(R.id.et_history_additional);

        // This field only opens the type picker. The branches below stop the soft keyboard from
        // appearing when the field gains focus.
        EditText etHistoryTypes = (EditText) findViewById(R.id.et_history_types);

        //API 21 later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etHistoryTypes.setShowSoftInputOnFocus(false);
        } else {

            //API 11-20
            try {
                // Older API levels reach setShowSoftInputOnFocus only through reflection. If the
                // lookup or the call fails, the error is logged and the keyboard may show as
                // usual.
                final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(etHistoryTypes, false);
            } catch (Exception e) {
                //normal behavior
                Log.e(TAG, " " + e.getMessage());
            }
        }

        etHistoryTypes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker opens when the field gains focus; the button and cancel handlers
                // clear the focus so the next tap can open it again. Nothing happens before
                // doHistoryTypes has delivered the list.
                if (hasFocus) {
                    if(historyTypes == null)
                        return;
                    // Both arrays run parallel to historyTypes, so the index "which" reported by
                    // the dialog maps back to historyTypes.get(which). Each checkbox starts ticked
                    // if its type is already in historyTypesSelected.
                    final boolean[] isSelected = new boolean[historyTypes.size()];
                    final String[] list = new String[historyTypes.size()];

                    int i = 0;
                    for (HistoryType historyType : historyTypes) {
                        if (historyTypesSelected.contains(historyType)) {
                            isSelected[i] = true;
                        } else {
                            isSelected[i] = false;
                        }
                        list[i++] = historyType.getName();
                    }

                    // Keeps the keyboard hidden while the dialog covers the focused field.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                    AlertDialog.Builder builder = new AlertDialog.Builder(HistoryDetailsActivity.this,
                            R.style.AppCompatAlertDialogStyle)
                            .setTitle("Typ usługi")
                            .setMultiChoiceItems(list, isSelected, new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                    // Ticking the type named "Inne" shows the additional-text
                                    // field, and unticking it hides the field again. Because the
                                    // check in doSaveHistory uses isShown, hiding the field also
                                    // removes the need to fill it.
                                    if (isChecked) {
                                        historyTypesSelected.add(historyTypes.get(which));
                                        if (historyTypes.get(which).getName().equals("Inne")) {
                                            etAdditionalView.setVisibility(View.VISIBLE);
                                        }
                                    } else if (historyTypesSelected.contains(historyTypes.get(which))) {
                                        if (historyTypes.get(which).getName().equals("Inne")) {
                                            etAdditionalView.setVisibility(View.GONE);
                                        }
                                        historyTypesSelected.remove(historyTypes.get(which));
                                    }
                                }
                            }).setPositiveButton("Wybierz zaznaczone", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Joins the selected names with ", ". For two types A and B
                                    // the text is "A, B"; the counter leaves out the separator
                                    // after the last name, and an empty selection gives an empty
                                    // field.
                                    StringBuilder sb = new StringBuilder();
                                    int i = 0;
                                    for (HistoryType historyType : historyTypesSelected) {
                                        sb.append(historyType.getName());
                                        i++;
                                        if (i < historyTypesSelected.size())
                                            sb.append(", ");
                                    }

                                    ((EditText) v).setText(sb.toString());
                                    v.clearFocus();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Closed with back or an outside tap: the next tap opens it too.
                                    v.clearFocus();
                                }
                            });

                    builder.show();
                }
            }
        });
        // Capture starts at once only when camera, write-storage and read-storage permissions are
        // all granted. Otherwise all three are requested, and onRequestPermissionsResult carries
        // on with the same check.
        final Button btnTakeAPicture = (Button) findViewById(R.id.btn_history_take_a_picture);
        btnTakeAPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ContextCompat.checkSelfPermission(HistoryDetailsActivity.this,
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(HistoryDetailsActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(HistoryDetailsActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED
                        ) {
                    dispatchTakePictureIntent();
                } else {
                    ActivityCompat.requestPermissions(HistoryDetailsActivity.this,
                            new String[]{
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            },
                            REQUEST_CAMERA);
                }

            }
        });

        // Saving runs the checks in doSaveHistory, which then calls update or create.
        final Button btnHistorySave = (Button) findViewById(R.id.btn_history_save);
        btnHistorySave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSaveHistory();
            }
        });

        // Type loading starts before the edit prefill below, and historyTypes stays null until the
        // response arrives on the main thread.
        doHistoryTypes();

        if (history != null) {
            etTitleView.setText(history.getTitle());
            etAdditionalView.setText(history.getAdditional());

            if (!TextUtils.isEmpty(history.getAdditional())) {
                etAdditionalView.setVisibility(View.VISIBLE);
            }

            // The History's own list replaces the empty list made above, so later ticks in the
            // dialog change that list.
            historyTypesSelected = history.getHistoryTypesArray();

            // Same join as the dialog's positive button, so an edited entry shows its types as "A,
            // B" before any dialog opens.
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (HistoryType historyType : historyTypesSelected) {
                sb.append(historyType.getName());
                i++;
                if (i < historyTypesSelected.size())
                    sb.append(", ");
            }

            etHistoryTypes.setText(sb.toString());
            // The adapter wraps historyFiles itself, so attachments added after it is built still
            // show once it is set on the list. Each one is flagged remote, so doUpdate does not
            // upload it again and the image viewer loads it from the server path.
            HistoryFileArrayAdapter adapter = new HistoryFileArrayAdapter(this, R.layout.list_row_history_files, historyFiles);
            for (Attachment attachment : history.getAttachments()) {
                historyFiles.add(new HistoryFile(attachment.getName(), attachment.getSrc(), true));
            }
            listHistoryFiles.setAdapter(adapter);


            TextView tvDate = (TextView) findViewById(R.id.tv_history_date);
            // Shows the first ten characters of the creation date's string form; a string shorter
            // than ten characters makes substring throw.
            tvDate.setText(history.getCreated_at().toString().substring(0, 10));

            // The divider and date row are shown only when an existing entry is edited.
            View divider4 = findViewById(R.id.divider4);
            divider4.setVisibility(View.VISIBLE);
            LinearLayout containerDate = (LinearLayout) findViewById(R.id.container_date);
            containerDate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        savedInstanceState.putParcelableArrayList("historyTypes",
                (ArrayList<? extends Parcelable>) historyTypes);
        // The casts need the lists to be ArrayLists, including the list returned by
        // History.getHistoryTypesArray. A list that is still null, such as historyTypes before the
        // type request finishes, is stored as null.
        savedInstanceState.putParcelableArrayList("historyTypesSelected",
                (ArrayList<? extends Parcelable>) historyTypesSelected);
        savedInstanceState.putParcelable("historyType", historyType);
        savedInstanceState.putParcelableArrayList("historyFiles",
                (ArrayList<? extends Parcelable>) historyFiles);
        // The photo path and name survive recreation, so a capture that returns to a new instance
        // can still be added in onActivityResult.
        savedInstanceState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        savedInstanceState.putString("mCurrentPhotoName", mCurrentPhotoName);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.


        historyTypes = savedInstanceState.getParcelableArrayList("historyTypes");
        // This runs after onCreate, so these values replace what onCreate set, including the edit
        // prefill of selected types and files.
        historyTypesSelected = savedInstanceState.getParcelableArrayList("historyTypesSelected");
        historyType = savedInstanceState.getParcelable("historyType");
        historyFiles = savedInstanceState.getParcelableArrayList("historyFiles");
        mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        mCurrentPhotoName = savedInstanceState.getString("mCurrentPhotoName");

        // A new adapter is needed because historyFiles now points at the restored list, not the
        // one the earlier adapter wraps.
        HistoryFileArrayAdapter adapterFiles = new HistoryFileArrayAdapter(this, R.layout.list_row_history_files, historyFiles);
        listHistoryFiles.setAdapter(adapterFiles);

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the title, then the selected types, then the additional field, and sends only if none
     * failed. The cancel flag records that an earlier check failed, so only the first failure
     * takes focus and the types alert appears only when the title is filled.
     */
    private void doSaveHistory() {
        boolean cancel = false;

        etTitleView.setError(null);
        etAdditionalView.setError(null);

        String title = etTitleView.getText().toString();
        String additional = etAdditionalView.getText().toString();

        if (TextUtils.isEmpty(title)) {
            etTitleView.setError(getString(R.string.error_et_history_title));
            etTitleView.requestFocus();
            cancel = true;
        }

        // The alert only reports the problem; its OK button does nothing besides closing it.
        if (historyTypesSelected.size() == 0 && !cancel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryDetailsActivity.this,
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Historia");
            builder.setMessage("Proszę wybrać przynajmniej jedną usługę z listy");
            builder.setCancelable(false);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
            cancel = true;
        }

        // isShown is true only while the field and its parents are visible. The additional text is
        // therefore required only when "Inne" is ticked or the edited entry already had such text.
        // The error mark is set even when an earlier check failed.
        if (etAdditionalView.isShown() && TextUtils.isEmpty(additional)) {
            etAdditionalView.setError(getString(R.string.error_et_history_additional));
            if (!cancel) {
                etAdditionalView.requestFocus();
                cancel = true;
            }
        }

        // Relies on user and idUserCar having been delivered by onResponseUserEvent; before that the
        // user is asked for again and the entry must be saved again.
        if (!cancel && user == null) {
            Toast.makeText(this, getString(R.string.prompt_critical_error), Toast.LENGTH_SHORT).show();
            BusProvider.getInstance().post(new GetUserEvent());
        } else if (!cancel) {
            // An existing entry with an id above zero is updated. Anything else, including a
            // History whose id is zero or lower, is created as a new entry.
            if (history != null && history.getIdCarHistory() > 0) {
                doUpdate(history.getIdCarHistory(), title, user.getIdUser(), idUserCar, historyTypesSelected, additional);
            } else {
                doSave(title, user.getIdUser(), idUserCar, historyTypesSelected, additional, historyFiles);
            }
        }
    }


    /**
     * Builds the part map from the photos and text fields and sends it, with the selected types,
     * through apiService.historyUpdate.
     */
    private void doUpdate(final Long idCarHistory, final String title, final Long idUser,
                          final Long idUserCar, final List<HistoryType> historyTypesSelected,
                          final String additional) {

        progressHelper.start();

        Map<String, RequestBody> map = new HashMap<>();
        RequestBody file;
        // Only newly taken photos are uploaded; remote attachments already exist on the server
        for (HistoryFile historyFile : historyFiles) {
            if(!historyFile.isRemoteFile()) {
                File imageFile = new File(historyFile.getFullPath());
                file = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
                // The key carries the form-data file name inside it, so each photo becomes one
                // files[] part with its own name, for example files[] with filename
                // "20240101_120000_123.jpg". Two photos with the same file name share a key, and
                // the second replaces the first in the map.
                map.put("files[]\"; filename=\"" + imageFile.getName(), file);
            }
        }

        // Text fields go as plain parts. idUser and idUserCar are turned into text by
        // concatenation, so a null id is sent as "null", and an empty additional text is sent as
        // an empty part.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), title);
        map.put("title", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "" + idUser);
        map.put("idUser", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "" + idUserCar);
        map.put("idUserCar", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), additional);
        map.put("additional", requestBody);


        // The request runs on a new thread and results come back on the main thread. A response
        // with errors shows the first one and stops there. The screen closes only on completion; on
        // error it stays open with the entered data so saving can be retried.
        apiService.historyUpdate(idCarHistory, map, historyTypesSelected)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Subscriber<HistoryCreate>() {
                               @Override
                               public final void onCompleted() {
                                   progressHelper.hide();
                                   finish();
                               }

                               @Override
                               public final void onError(Throwable e) {
                                   Log.e(TAG, String.valueOf(e.getMessage()));
                                   progressHelper.showMessage(e.getMessage());
                                   // After showing the error the screen stays open, because only
                                   // onCompleted calls finish.
                                   progressHelper.onComplete();

                               }


                               @Override
                               public final void onNext(HistoryCreate historyCreate) {
                                   // A response with no errors, or an empty error list, lets
                                   // onCompleted close the screen.
                                   if (historyCreate.getErrors() != null && historyCreate.getErrors().size() > 0) {
                                       progressHelper.showMessage(historyCreate.getErrors().get(0));
                                       progressHelper.onComplete();
                                       unsubscribe();
                                   }
                               }
                           }
                );

    }

    /**
     * Builds the same part map as doUpdate and sends it, with the selected types, through
     * apiService.historyCreate.
     */
    private void doSave(final String title, final Long idUser, final Long idUserCar, final List<HistoryType> historyTypesSelected,
                        String additional, List<HistoryFile> historyFiles) {

        progressHelper.start();

        Map<String, RequestBody> map = new HashMap<>();
        RequestBody file;
        // Each listed file is read from its full path as a JPEG part. The map key embeds the file
        // name in the same way as in doUpdate.
        for (HistoryFile historyFile : historyFiles) {
            File imageFile = new File(historyFile.getFullPath());
            file = RequestBody.create(MediaType.parse("image/jpg"), imageFile);
            map.put("files[]\"; filename=\"" + imageFile.getName(), file);
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), title);
        map.put("title", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "" + idUser);
        map.put("idUser", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "" + idUserCar);
        map.put("idUserCar", requestBody);
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), additional);
        map.put("additional", requestBody);

        // Runs on a new thread and delivers results on the main thread. Only onCompleted closes
        // the screen.
        apiService.historyCreate(map, historyTypesSelected)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Subscriber<HistoryCreate>() {
                               @Override
                               public final void onCompleted() {
                                   progressHelper.hide();
                                   finish();
                               }

                               @Override
                               public final void onError(Throwable e) {
                                   Log.e(TAG, String.valueOf(e.getMessage()));
                                   progressHelper.showMessage(e.getMessage());
                                   progressHelper.onComplete();

                               }


                               @Override
                               public final void onNext(HistoryCreate historyCreate) {
                                   // Unsubscribing after the first error stops further events, so
                                   // onCompleted does not run and the form stays filled for
                                   // another try.
                                   if (historyCreate.getErrors() != null && historyCreate.getErrors().size() > 0) {
                                       progressHelper.showMessage(historyCreate.getErrors().get(0));
                                       progressHelper.onComplete();
                                       unsubscribe();
                                   }
                               }
                           }
                );

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentData){
        super.onActivityResult(requestCode, resultCode, intentData);
        // Each RESULT_OK adds the file last named by createImageFile as a local entry. A cancelled
        // capture adds nothing.
        if (resultCode == RESULT_OK) {
            historyFiles.add(new HistoryFile(mCurrentPhotoName, mCurrentPhotoPath, false));
            // The list is given a new adapter over the same historyFiles so the new photo shows.
            HistoryFileArrayAdapter adapter = new HistoryFileArrayAdapter(HistoryDetailsActivity.this, R.layout.list_row_history_files, historyFiles);
            listHistoryFiles.setAdapter(adapter);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (REQUEST_CAMERA == requestCode) {
            // Pre-filled as denied, so only a permission returned as granted lets the camera start.
            // An entry missing from the result, as after a cancelled request, counts as denied.
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

            // Fill with results
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Check for CAMERA, READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE
            if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    ) {
                // All Permissions Granted
                dispatchTakePictureIntent();
            } else {
                Toast.makeText(this, "Część uprawnień została cofnięta", Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so onResponseUserEvent is only called while
        // the screen is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the user on every resume; the answer comes back through onResponseUserEvent and
        // refreshes user and idUserCar.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onResponseUserEvent(final ResponseUserEvent responeUserEvent) {
        // The event's default car id becomes idUserCar, which doSaveHistory sends as the entry's
        // car.
        user = responeUserEvent.getUser();
        idUserCar = responeUserEvent.getDefaultCarId();
    }

    private void doHistoryTypes() {
        // The progress indicator is hidden in onCompleted, or ended with a message in onError.
        progressHelper.start();

        apiService.historyTypes()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Subscriber<List<HistoryType>>() {
                               @Override
                               public final void onCompleted() {
                                   progressHelper.hide();
                               }

                               @Override
                               public final void onError(Throwable e) {
                                   Log.e(TAG, String.valueOf(e.getMessage()));
                                   progressHelper.showMessage(e.getMessage());
                                   progressHelper.onComplete();

                               }


                               @Override
                               public final void onNext(List<HistoryType> historyTypes) {
                                   // The delivered list replaces historyTypes on the main thread,
                                   // and the types dialog reads it the next time the field gains
                                   // focus.
                                   HistoryDetailsActivity.this.historyTypes = historyTypes;
                               }
                           }
                );
    }

    /**
     * Maps each type name to false. Duplicate names collapse into one key, and an empty list gives
     * an empty map.
     */
    private Map<String, Boolean> createSelectList(List<HistoryType> historyTypes) {
        Map<String, Boolean> list = new HashMap<>(historyTypes.size());

        for (HistoryType historyType : historyTypes) {
            list.put(historyType.getName(), false);
        }
        return list;
    }

    /**
     * Writes myCalendar's time into the given view as yyyy-MM-dd in the default locale; v must be
     * an EditText.
     */
    private void updateLabel(View v) {

        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

        ((EditText) v).setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * If no app can handle the capture intent, resolveActivity returns null and nothing happens.
     * If the temp file cannot be created, the error is logged and the camera is not started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, String.valueOf(ex.getMessage()));
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider declared for the app, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.tortetia.salon.skoda.android.fileprovider",
                        photoFile);
                // EXTRA_OUTPUT makes the camera write the full image into the temp file instead of
                // returning a small bitmap.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_";
        // App-specific pictures directory on external storage, where createTempFile creates the
        // file right away.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the photo's path and name for onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentPhotoName = image.getName();
        Log.e(TAG, mCurrentPhotoName + " " + mCurrentPhotoPath);
        return image;
    }

}
