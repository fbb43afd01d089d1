/*
 * Runs the login form. It animates the logo and the form into view and fills the email field with
 * the saved login. It validates the input, then calls the auth API off the main thread. The
 * isAuthTask flag keeps a second request from starting while one is pending. A successful answer
 * is broadcast locally to WorkerService with the user, cars, consultant and credentials, then the
 * dashboard opens in a cleared task. The registration and password-reminder screens are started
 * for a result, and the returned login is filled back into the form.
 */
package com.tortetia.salon.skoda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetia.salon.skoda.api.response.AuthLogin;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;

import java.util.ArrayList;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A login screen that offers login via email/password.
 */

public class LoginActivity extends BaseAppCompatActivity {

    ////////////////////////////////// Constants
    private static final String TAG = "LoginActivity";

    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    /**
     * Request code for new user registration
     */
    public static final int REQUEST_REGISTER = 1001;

    /**
     * Request code for password reminder operation result
     */
    public static final int REQUEST_REMINDER = 1002;

    ////////////////////////////////// Variables
    // UI references.
    private Button btnSignIn;
    /**
     * Opens RegisterActivity for a result with REQUEST_REGISTER.
     */
    private Button btnRegister;
    /**
     * Opens RemindPasswordActivity for a result with REQUEST_REMINDER. Its text is drawn
     * underlined.
     */
    private Button btnPasswordReminder;
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLogoView;

    /**
     * The animation loaded from R.anim.bottom_up and played on the login form when the screen is
     * created.
     */
    private Animation bottomUp;

    /*
    * Authorization flag - auth process start -> true, auth process end -> false
    * */
    private boolean isAuthTask;

    /**
     * Shows and hides progress while the login request runs.
     */
    private ProgressStandardHelper progressHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        progressHelper = new ProgressStandardHelper(this, false, true);

        btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        btnRegister = (Button) findViewById(R.id.btn_register);
        mLogoView = findViewById(R.id.linear_logo);
        bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        mLoginFormView = findViewById(R.id.linear_login_form);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = metrics.widthPixels;

        // Moves the logo up by an eighth of the screen width, using integer division. For example,
        // a width of 1080 pixels gives 1080 / 8 = 135, so the offset is -135 pixels.
        startViewAnimation(width / 8 * -1);

        mLoginFormView.startAnimation(bottomUp);
        mLoginFormView.setVisibility(View.VISIBLE);

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.et_email);

        mPasswordView = (EditText) findViewById(R.id.et_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Compares the editor action id with R.id.btn_sign_in, or accepts IME_NULL, which
                // is sent for the Enter key. This path calls attemptLogin without the network
                // check the sign-in button makes.
                if (id == R.id.btn_sign_in || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        btnSignIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no network connection, a message is shown and no login is attempted.
                if (TortetiaUtils.isNetworkConnection(getApplicationContext())){
                    attemptLogin();
                } else {
                    showNetworkMessage(LoginActivity.this);
                }
            }
        });

        btnRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TortetiaUtils.isNetworkConnection(LoginActivity.this)){
                    startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
                } else {
                    showNetworkMessage(LoginActivity.this);
                }
            }
        });

        btnPasswordReminder = (Button) findViewById(R.id.btn_password_reminder);
        btnPasswordReminder.setPaintFlags(btnPasswordReminder.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnPasswordReminder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivityForResult(new Intent(LoginActivity.this, RemindPasswordActivity.class), REQUEST_REMINDER);
            }
        });
        // Check preferences and set login
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);
        // Prefills the email with the login saved in preferences, or an empty string if none is
        // saved.
        mEmailView.setText(pref.getString("login", ""));
    }

    private void startViewAnimation(int diff){
        mLogoView.setVisibility(View.VISIBLE);
        // Starts after a 300 ms delay and runs for 1000 ms, moving the logo to the absolute
        // translation diff.
        mLogoView.animate().translationYBy(0).translationY(diff).setStartDelay(300).setDuration(1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled registration, leave the form as it
        // was.
        if (resultCode == RESULT_OK){
            // clear errrors
            mEmailView.setError(null);
            mPasswordView.setError(null);

            if (requestCode == REQUEST_REGISTER){

                // After a registration, a fixed confirmation text is shown through
                // showErrorMessage, and the returned login replaces the email while the password
                // is cleared.
                showErrorMessage("Użytkownik został zarejestrowany");

                mEmailView.setText(data.getStringExtra("login"));
                mPasswordView.setText("");

            } else if (requestCode == REQUEST_REMINDER){

                showErrorMessage(getString(R.string.prompt_password_reset_success));

                // After a password reset, the login returned by the reminder screen is put in the
                // email field, and the old password is cleared.
                mEmailView.setText(data.getStringExtra("login"));
                mPasswordView.setText("");
            }
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // While a request is pending, further sign-in attempts are ignored.
        if (!isAuthTask){
            // reset errors.
            mEmailView.setError(null);
            mPasswordView.setError(null);

            // store values at the time of the login attempt.
            String email = mEmailView.getText().toString();
            String password = mPasswordView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password, if the user entered one.
            if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
                mPasswordView.setError(getString(R.string.error_et_password_field_incorrect));
                focusView = mPasswordView;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(email) || !TortetiaUtils.isEmailValid(email)) {
                if (TextUtils.isEmpty(email)){
                    mEmailView.setError(getString(R.string.error_et_email_field_required));
                } else {
                    mEmailView.setError(getString(R.string.error_et_email_field_invalid));
                }
                focusView = mEmailView;
                cancel = true;
            } else if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_et_password_field_required));
                focusView = mPasswordView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                doLogin(email, password);
                isAuthTask = true;
            }
        }
    }

    private void doLogin(final String login, final String password){
        // The progress shown here is hidden in onCompleted or in onError.
        progressHelper.start();

        // The request is subscribed on a new thread, while results are observed on the main thread
        // so the callbacks can touch views.
        apiService.authLogin(login, password)
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<AuthLogin>() {
            @Override
            public final void onCompleted() {

                Log.i(TAG,"User login complete");

                // The flag is cleared before the screen is replaced by the dashboard.
                isAuthTask = false;
                progressHelper.hide();

                Intent intent = new Intent(LoginActivity.this.getApplicationContext(), DashboardActivity.class);
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK with CLEAR_TASK opens the dashboard in a fresh task, so Back cannot
                // return to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                finish();
                startActivity(intent);
            }

            @Override
            public final void onError(Throwable e) {

                // set auth task finished
                isAuthTask = false;
                progressHelper.hide();

                // Any failure, whether from the network or a refusal passed on from onNext, is
                // shown as an error on the email field, which then gets the focus.
                mEmailView.setError(getString(R.string.error_et_email_field_incorrect));
                mEmailView.requestFocus();

                Log.e(TAG,"User login failed:" + e.getMessage());
            }

            @Override
            public final void onNext(AuthLogin authLogin) {

                Log.i(TAG,"User id:" + authLogin.getUser().getIdUser());

                // A null or empty error list counts as success.
                if (authLogin.getErrors() == null || authLogin.getErrors().size() <= 0) {

                    Intent intent = new Intent(WorkerService.SET_LOGGED_USER);
                    // Limiting the broadcast to this app's package makes it reach only receivers
                    // inside the app, such as WorkerService's SET_LOGGED_USER handler. That
                    // handler is given the credentials along with the user, cars and consultant.
                    intent.setPackage(LoginActivity.this.getPackageName());
                    intent.putExtra("user", authLogin.getUser());
                    intent.putExtra("cars", (ArrayList)authLogin.getCars());
                    intent.putExtra("consultant", authLogin.getConsultant());
                    intent.putExtra("login", login);
                    intent.putExtra("password", password);
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
                } else {
                    // A refused login ends here: onCompleted, which opens the dashboard, is not delivered.
                    onError(new RuntimeException(authLogin.getErrors().get(0)));
                    unsubscribe();
                }
            }
        });
    }

    private boolean isPasswordValid(String password) {
        // A valid password needs at least six characters: "abcde" fails and "abcdef" passes.
        return password.length() > 5;
    }
}
