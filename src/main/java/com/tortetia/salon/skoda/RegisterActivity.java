/*
 * Collects a registration form, checks it locally and sends it to apiService.authRegister. The
 * request also carries the chosen location's id and the major number of the last beacon. The
 * activity is registered on the bus from onStart to onStop. onResume posts GetLocationsEvent and
 * GetLastBeacon, and the @Subscribe handlers fill the location popup and lastBeaconMajor from the
 * replies. WorkerService.isRegistering is true while the activity is resumed. A successful
 * registration finishes with RESULT_OK and a "login" extra, while the back button finishes with
 * RESULT_CANCELED.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortetia.salon.skoda.adapters.LocationsArrayAdapter;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.response.AuthRegister;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.GetLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.widget.ActionbarView;
import com.squareup.otto.Subscribe;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterActivity extends BaseAppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "RegisterActivity";
    /**
     * This flag is true from a passing validation until onCompleted or onError. While it is set,
     * attemptRegister returns at once, so repeated taps send only one request.
     */
    private boolean isRegisterTask;
    /**
     * This stays 0 until a ResponseLastBeacon event arrives, and it is sent to the server as is.
     */
    private int lastBeaconMajor = 0;

    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mRePasswordView;
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mPhoneView;
    private CheckBox chkRegulamin;
    private CheckBox chkZgoda;
    /**
     * This stays null until the user picks a popup row, and attemptRegister will not submit while
     * it is null.
     */
    private Location mLocation;
    private ProgressStandardHelper progressHelper;
    private ListPopupWindow mListPopupWindow;
    private Button btnLocation;
    private Button btnRegulamin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        progressHelper = new ProgressStandardHelper(this, true, true);

        isRegisterTask = false;

        // Set up the register form.
        Button btnRegister = (Button)findViewById(R.id.btn_reg_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked before validation. Without a connection, only the network
                // message appears and the form errors are left untouched.
                if(TortetiaUtils.isNetworkConnection(RegisterActivity.this))
                    attemptRegister();
                else
                    showNetworkMessage(RegisterActivity.this);
            }
        });

        mFirstNameView = (EditText) findViewById(R.id.et_reg_firstname);
        mLastNameView = (EditText) findViewById(R.id.et_reg_lastname);

        chkRegulamin = (CheckBox)findViewById(R.id.chk_regulamin);
        chkRegulamin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box clears its own error. Unchecking sets nothing here; errors come
                // only from attemptRegister.
                if(((CheckBox)view).isChecked()){
                    ((CheckBox)view).setError(null);
                }
            }
        });
        chkZgoda = (CheckBox)findViewById(R.id.chk_zgoda);
        chkZgoda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((CheckBox)view).isChecked()){
                    ((CheckBox)view).setError(null);
                }
            }
        });
        mEmailView = (EditText) findViewById(R.id.et_reg_email);
        mPasswordView = (EditText) findViewById(R.id.et_reg_password);
        mRePasswordView = (EditText) findViewById(R.id.et_reg_re_password);
        mPhoneView = (EditText)findViewById(R.id.et_reg_phone);

        btnRegulamin = (Button)findViewById(R.id.btn_regulamin);
        // OR-ing keeps the existing paint flags and adds the underline.
        btnRegulamin.setPaintFlags(btnRegulamin.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        btnRegulamin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TortetiaUtils.isNetworkConnection(RegisterActivity.this))
                    startActivity(new Intent(RegisterActivity.this, TermsActivity.class));
                else
                    showNetworkMessage(RegisterActivity.this);
            }
        });
        btnLocation = (Button)findViewById(R.id.btn_reg_location);
        // The popup is anchored to the location button. Its adapter is supplied later by
        // onResponseLocationsEvent.
        mListPopupWindow = new ListPopupWindow(this);
        mListPopupWindow.setAnchorView(btnLocation);
        mListPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mListPopupWindow.setDropDownGravity(Gravity.CENTER_HORIZONTAL);
        mListPopupWindow.setModal(true);
        mListPopupWindow.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The chosen Location is stored and its description shown on the button. Its id is
                // what doRegister later sends.
                mLocation=(Location)parent.getAdapter().getItem(position);
                btnLocation.setText(mLocation.getDescription());
                mListPopupWindow.dismiss();
            }
        });
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListPopupWindow.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart means the subscribers are already listening when onResume posts
        // its requests.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locations are requested on every resume, and each reply replaces the popup adapter.
        BusProvider.getInstance().post(new GetLocationsEvent());

        ActionbarView actionbarView = ((ActionbarView)findViewById(R.id.activity_actionbar));
        ImageView imgSettings = (ImageView)actionbarView.findViewById(R.id.view_actionbar_settings);
        imgSettings.setVisibility(View.GONE);
        ImageView myCarsImageView = (ImageView)findViewById(R.id.view_actionbar_my_vw);
        myCarsImageView.setVisibility(View.GONE);
        // This static flag is shared with WorkerService and is cleared again in onPause.
        WorkerService.isRegistering = true;
        BusProvider.getInstance().post(new GetLastBeacon());
    }

    @Override
    protected void onPause() {
        super.onPause();
        WorkerService.isRegistering = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_CANCELED, with no data, when the user backs out.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Attempts to register the account specified by the register form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual register attempt is made.
     */
    private void attemptRegister() {
        // This guard stops a second request while one is in flight.
        if (isRegisterTask) {
            return;
        }
        // Reset errors.
        mFirstNameView.setError(null);
        mLastNameView.setError(null);
        mPasswordView.setError(null);
        mRePasswordView.setError(null);
        btnRegulamin.setError(null);

        // Store values at the time of the register attempt.
        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String rePassword = mRePasswordView.getText().toString();
        String phone = mPhoneView.getText().toString();

        boolean cancel = false;

        // Every failing text field gets its error message. Focus goes only to the first failure,
        // because later checks request focus only while cancel is still false. For example, an
        // empty last name and a short password both show errors, but the last name gets focus.
        if (TextUtils.isEmpty(firstName)) {
            cancel = true;
            mFirstNameView.setError(getString(R.string.error_et_firstname_field_required));
            mFirstNameView.requestFocus();
        }
        if (TextUtils.isEmpty(lastName)) {
            mLastNameView.setError(getString(R.string.error_et_lastname_field_required));
            if(!cancel) {
                mLastNameView.requestFocus();
                cancel = true;
            }
        }
        // An empty address and a malformed address get different messages.
        if (TextUtils.isEmpty(email) || !TortetiaUtils.isEmailValid(email)) {
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_et_email_field_required));
            } else {
                mEmailView.setError(getString(R.string.error_et_email_field_invalid));
            }
            if(!cancel) {
                mEmailView.requestFocus();
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_et_password_field_required));
            if(!cancel) {
                mPasswordView.requestFocus();
                cancel = true;
            }
        }
        // The empty case is already handled above, so only non-empty passwords are measured here.
        // For example, "abc12" (5 characters) is rejected and "abc123" (6 characters) passes.
        if (!TextUtils.isEmpty(password) && password.length() < 6) {
            mPasswordView.setError(getString(R.string.error_et_password_field_to_short));
            if(!cancel) {
                mPasswordView.requestFocus();
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(rePassword)) {
            mRePasswordView.setError(getString(R.string.error_et_repassword_field_required));
            if(!cancel) {
                mRePasswordView.requestFocus();
                cancel = true;
            }
        }
        // The two passwords are compared only when both are filled, so an empty field produces
        // only its "required" error.
        if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(rePassword) && !password.equals(rePassword)){
            mRePasswordView.setError(getString(R.string.error_et_repassword_field_invalid));
            if(!cancel) {
                mRePasswordView.requestFocus();
                cancel = true;
            }
        }
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.error_et_phone_field_invalid));
            if(!cancel) {
                mPhoneView.requestFocus();
                cancel = true;
            }
        }
        // A missing location shows no error text. Instead it opens the popup, but only when no
        // earlier field failed.
        if(mLocation == null) {
            if(!cancel) {
                mListPopupWindow.show();
                cancel = true;
            }
        }
        if(!chkRegulamin.isChecked()) {
            // The error for the unchecked chkRegulamin box is shown on btnRegulamin, not on the
            // checkbox.
            btnRegulamin.setError(getString(R.string.error_et_regulamin_required));
            if(!cancel) {
                btnRegulamin.requestFocus();
                cancel = true;
            }
        }
        if(!chkZgoda.isChecked()) {
            chkZgoda.setError(getString(R.string.error_et_zgoda_required));
            if(!cancel) {
                chkZgoda.requestFocus();
                cancel = true;
            }
        }

        // Reaching this point implies mLocation is non-null. The flag is set before the request so
        // that re-entry is blocked from now on.
        if (!cancel) {
            isRegisterTask = true;
            progressHelper.start();

            doRegister(firstName, lastName, email, password, phone, mLocation.getIdLocation(), lastBeaconMajor);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private void doRegister(String firstName, String lastName, String login, String password,
                            String phone, Long idLocation, int lastBeaconMajor) {
        // The request runs on a new thread, and its callbacks return to the main thread to update
        // views and finish.
        apiService.authRegister(firstName, lastName, login, password, phone, idLocation, lastBeaconMajor)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthRegister>() {
                    @Override
                    public final void onCompleted() {
                        Log.i(TAG, "User register complete");
                        // The progress helper was already dealt with in onNext; this callback only
                        // re-enables submission.
                        isRegisterTask = false;
                    }
                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                        // Clearing the flag after a failure lets the user correct the form and
                        // submit again.
                        isRegisterTask = false;
                    }
                    @Override
                    public final void onNext(AuthRegister authRegister) {
                        Log.v(TAG, "Zarejestrowany user " + authRegister.getUser().getIdUser());
                        // Server-side problems arrive in the response's error list. Only the first
                        // error is shown, and the form stays open.
                        if(authRegister.getErrors().size() > 0) {
                            progressHelper.showMessage(authRegister.getErrors().get(0));
                            progressHelper.onComplete();
                        }
                        else{
                            progressHelper.hide();

                            Intent intent = new Intent();
                            // The login comes from the server's response, not from the email
                            // field, and is handed back to the caller.
                            intent.putExtra("login", authRegister.getUser().getLogin());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                });
    }


    @Subscribe
    public void onResponseLocationsEvent(ResponseLocationsEvent event)
    {
        // Each locations reply builds a new adapter with the popup_list_item layout and replaces
        // the popup's list.
        LocationsArrayAdapter adapter = new LocationsArrayAdapter(this, R.layout.popup_list_item, event.getLocations());
        mListPopupWindow.setAdapter(adapter);
    }

    @Subscribe
    public void onBeaconScanned(ResponseLastBeacon event){
        // Only the latest major is kept; each new event overwrites it.
        lastBeaconMajor = event.getMajor();
    }
}
