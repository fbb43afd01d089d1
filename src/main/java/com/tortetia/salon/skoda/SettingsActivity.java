/*
 * Lets the logged-in user edit name, email, phone, password and location, open their cars, or log
 * out. The form and the location spinner are filled from ResponseUserEvent, which answers the
 * GetUserEvent posted in onResume while the activity is registered on the bus between onStart and
 * onStop. Saved instance state carries the user and locations across recreation. Saving runs
 * attemptUpdateUser's validation, then doUpdateProfile sends the values to the API. On success it
 * clears the password fields and broadcasts the rebuilt user, login and password to WorkerService
 * through LocalBroadcastManager. Logout removes stored credentials and cached objects, stops
 * WorkerService and finishes the task's activities.
 */
package com.tortetia.salon.skoda;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tortetia.salon.skoda.adapters.LocationsArrayAdapter;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.api.response.AuthUpdate;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.rey.material.widget.Spinner;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingsActivity extends BaseAppCompatActivity {
    private static final String TAG = "SettingsActivity";
    private ProgressStandardHelper progressHelper;
    /**
     * Comes from saved state or from ResponseUserEvent; attemptUpdateUser reads its id, so it has
     * to be set before a save.
     */
    private User user;
    /**
     * The list behind the spinner's adapter; it is also written into the saved instance state.
     */
    private List<Location> locations;
    private Button btnSave;
    private Button btnMyCars;
    private Spinner mSpinnerLocation;
    private Location mLocation;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etReNewPassword;
    private EditText etPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        progressHelper = new ProgressStandardHelper(this, true, true);

        mSpinnerLocation = (Spinner) findViewById(R.id.spinner_location);
        mSpinnerLocation.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Spinner view, View selectedView, int position, long id) {
                // Takes the Location object from the adapter at the chosen position.
                mLocation = (Location) view.getAdapter().getItem(position);
            }
        });

        btnMyCars = (Button) findViewById(R.id.btn_my_cars);
        btnMyCars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, MyCarsActivity.class));
            }
        });

        // The fields are looked up here, so a save before the user arrives finds them too.
        etFirstName = (EditText) findViewById(R.id.et_firstname);
        etLastName = (EditText) findViewById(R.id.et_lastname);
        etEmail = (EditText) findViewById(R.id.et_email);
        etOldPassword = (EditText) findViewById(R.id.et_old_password);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etReNewPassword = (EditText) findViewById(R.id.et_re_new_password);
        etPhone = (EditText) findViewById(R.id.et_phone);

        btnSave = (Button) findViewById(R.id.btn_settings_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection nothing is validated; only the network message is shown.
                if (TortetiaUtils.isNetworkConnection(SettingsActivity.this))
                    attemptUpdateUser();
                else
                    showNetworkMessage(SettingsActivity.this);
            }
        });

        Button btnLogout = (Button) findViewById(R.id.btn_settings_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = SettingsActivity.this.getSharedPreferences(getString(R.string.pref_name), MODE_PRIVATE);
                // Each key is removed in its own edit, committed synchronously, so both
                // credentials are gone before the activity closes.
                pref.edit().remove("idUser").commit();
                pref.edit().remove("password").commit();

                // Clears the cached user, cars, default car and consultant from TinyDB.
                tinydb.remove("consultant");
                tinydb.remove("defaultCar");
                tinydb.remove("user");
                tinydb.remove("cars");

                // Stops the background WorkerService along with the logout.
                stopService(new Intent(SettingsActivity.this, WorkerService.class));

                // Finishes this activity and the activities below it in the task that share its
                // affinity.
                finishAffinity();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asked for on every resume; the answer refills the form through onResponseUserEvent.
        BusProvider.getInstance().post(new GetUserEvent());
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The cast requires locations to be an ArrayList; a null list or user is stored as null.
        savedInstanceState.putParcelableArrayList("locations", (ArrayList<Location>) locations);
        savedInstanceState.putParcelable("user", user);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onStart and before onResume posts GetUserEvent. The spinner is therefore
        // built from saved state first, and the adapter-null check in onResponseUserEvent then
        // keeps it. State saved before the user arrived holds nulls and builds nothing.
        locations = savedInstanceState.getParcelableArrayList("locations");
        user = savedInstanceState.getParcelable("user");

        if (locations != null && user != null && mSpinnerLocation.getAdapter() == null) {
            LocationsArrayAdapter adapter = new LocationsArrayAdapter(this, R.layout.list_row_spinner_locations, locations);
            adapter.setDropDownViewResource(R.layout.list_row_spinner_locations);

            mSpinnerLocation.setAdapter(adapter);
            Long userLocation = user.getIdLocation();
            // Selects the index whose location id matches the user's. For ids [3, 7, 9] and a user
            // location of 7, setSelection(1) is called; with no match the spinner's default
            // selection stays.
            for(int i=0; i<locations.size(); i++)
                if(userLocation != null && userLocation.equals(locations.get(i).getIdLocation()))
                    mSpinnerLocation.setSelection(i);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every failing check shows its own error, but the cancel flag makes only the first failing
     * field take focus. For example, an invalid email plus an empty old password shows both errors
     * and focuses the email field.
     */
    private void attemptUpdateUser() {
        // Store values at the time of the update attempt.
        String firstName = etFirstName.getText().toString();
        String lastName = etLastName.getText().toString();
        String email = etEmail.getText().toString();
        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String reNewPassword = etReNewPassword.getText().toString();
        String phone = etPhone.getText().toString();

        // Reset errors.
        etEmail.setError(null);
        etNewPassword.setError(null);
        etReNewPassword.setError(null);

        // Check for a valid email address.
        boolean cancel = false;

        // An empty email gets the "required" message; a non-empty but invalid one gets the
        // "invalid" message.
        if (TextUtils.isEmpty(email) || !TortetiaUtils.isEmailValid(email)) {
            etEmail.requestFocus();
            if (TextUtils.isEmpty(email))
                etEmail.setError(getString(R.string.error_settings_et_email_field_required));
            else
                etEmail.setError(getString(R.string.error_et_email_field_invalid));
            cancel = true;
        }

        // The old password is required.
        if (TextUtils.isEmpty(oldPassword)) {
            // Focus moves here only when the email check passed.
            etOldPassword.setError(getString(R.string.error_et_old_password_field_required));
            if (!cancel) {
                etOldPassword.requestFocus();
                cancel = true;
            }
        }

        // A repeated password needs a new password.
        if (!TextUtils.isEmpty(reNewPassword) && TextUtils.isEmpty(newPassword)) {
            etNewPassword.setError(getString(R.string.error_et_password_field_required));
            if (!cancel) {
                etNewPassword.requestFocus();
                cancel = true;
            }
        }

        // A new password must have at least 6 characters.
        if (!TextUtils.isEmpty(newPassword) && newPassword.length() < 6) {
            etNewPassword.setError(getString(R.string.error_et_password_field_to_short));
            if (!cancel) {
                etNewPassword.requestFocus();
                cancel = true;
            }
        }

        // A new password must be repeated.
        if (!TextUtils.isEmpty(newPassword) && TextUtils.isEmpty(reNewPassword)) {
            etReNewPassword.setError(getString(R.string.error_et_repassword_field_required));
            if (!cancel) {
                etReNewPassword.requestFocus();
                cancel = true;
            }
        }

        // The repeated password must match the new password.
        if (!TextUtils.isEmpty(newPassword) && !TextUtils.isEmpty(reNewPassword) && !newPassword.equals(reNewPassword)) {
            etReNewPassword.setError(getString(R.string.error_et_repassword_field_invalid));
            if (!cancel) {
                etReNewPassword.requestFocus();
                cancel = true;
            }
        }

        if (!cancel) {
            // The location id is read from the spinner's current selection, which requires the
            // spinner to have an adapter.
            Long idLocation = ((Location)mSpinnerLocation.getAdapter().getItem(mSpinnerLocation.getSelectedItemPosition())).getIdLocation();

            doUpdateProfile(user.getIdUser(),
                    email,
                    oldPassword,
                    idLocation,
                    firstName,
                    lastName,
                    newPassword,
                    reNewPassword,
                    phone);
        }
    }

    /**
     * login carries the email field's text.
     */
    private void doUpdateProfile(final Long idUser,
                                 final String login,
                                 final String oldPassword,
                                 final Long idLocation,
                                 final String firstName,
                                 final String lastName,
                                 final String newPassword,
                                 final String newPasswordR,
                                 final String phone){

        progressHelper.start();

        Log.i(TAG, "location:" + idLocation);

        // Empty new-password strings are sent as null, so leaving both fields blank submits no
        // password change.
        apiService.authUpdate(idUser,
                        login,
                        oldPassword,
                        idLocation,
                        firstName,
                        lastName,
                        newPassword.length() > 0 ? newPassword : null,
                        newPasswordR.length() > 0 ? newPasswordR : null,
                        phone)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthUpdate>() {
                    @Override
                    public final void onCompleted() {
                        // Runs only for a successful update: the error branch unsubscribes first,
                        // so onCompleted is not delivered after onComplete.
                        progressHelper.hide();
                    }

                    @Override
                    public final void onError(Throwable throwable) {
                        Log.e(TAG, String.valueOf(throwable.getMessage()));
                        progressHelper.showMessage(throwable.getMessage());
                        progressHelper.onComplete();
                    }

                    @Override
                    public final void onNext(AuthUpdate response) {
                        // A refused update keeps the stored login data and what was typed.
                        if (response.getErrors() != null && response.getErrors().size() > 0) {
                            // Only the first server error is shown; unsubscribe and return keep
                            // the success steps below from running.
                            progressHelper.showMessage(response.getErrors().get(0));
                            progressHelper.onComplete();
                            unsubscribe();
                            return;
                        }
                        progressHelper.showMessage("Zaktualizowano profil");
                        // Only the three password fields are emptied; name, email and phone keep
                        // the submitted values.
                        doClearFields();

                        // The local user is rebuilt from the submitted values. The broadcast stays
                        // inside the app: it goes through LocalBroadcastManager.
                        User u = new User(idUser,
                                idLocation,
                                login,
                                firstName,
                                lastName,
                                "",
                                phone);

                        Intent intent = new Intent(WorkerService.SET_LOGGED_USER);
                        // Limits the intent to this app's package.
                        intent.setPackage(getPackageName());
                        intent.putExtra("user",  u);
                        intent.putExtra("login", login);
                        // The new password is sent when one was entered, otherwise the old one;
                        // with old "abc123" and an empty new password, "abc123" is sent.
                        intent.putExtra("password", newPassword.length() > 0 ? newPassword : oldPassword);
                        LocalBroadcastManager.getInstance(SettingsActivity.this).sendBroadcast(intent);
                    }
                });
    }

    /**
     * Empties all three password fields after a successful update.
     */
    private void doClearFields(){
        etOldPassword.setText("");
        etNewPassword.setText("");
        etReNewPassword.setText("");
    }

    @Subscribe
    public void onResponseUserEvent(ResponseUserEvent event){

        // The user may be null; the text fields are then left as they are.
        user = event.getUser();

        if (user != null) {
            etFirstName.setText(user.getFirstName());
            etLastName.setText(user.getLastName());
            etEmail.setText(user.getLogin());
            etPhone.setText(user.getPhone());
        }

        locations = event.getLocations();

        if (locations != null) {
            // The adapter is built only once, so later events do not rebuild the spinner or reset
            // a selection made by the user or restored from state.
            if (mSpinnerLocation.getAdapter() == null) {
                LocationsArrayAdapter adapter = new LocationsArrayAdapter(this, R.layout.list_row_spinner_locations, locations);
                adapter.setDropDownViewResource(R.layout.list_row_spinner_locations);

                mSpinnerLocation.setAdapter(adapter);
                // This path requires a non-null user whenever locations are present.
                Long userLocation = user.getIdLocation();
                for(int i=0; i<locations.size(); i++)
                    if(userLocation != null && userLocation.equals(locations.get(i).getIdLocation()))
                        mSpinnerLocation.setSelection(i);
            }
        }
    }
}
