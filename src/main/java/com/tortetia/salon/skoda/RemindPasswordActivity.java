/*
 * Requests a password reset for an email address the user types. The button handler checks the
 * network first, then rejects an empty or malformed address with an error on the field. A valid
 * address goes to doResetPassword, which hides the keyboard, starts the progress helper and calls
 * apiService.authReset. The call runs on a new thread, and its results come back on the main
 * thread. Errors from the call or from the response body are shown through the progress helper,
 * and the activity stays open. Success finishes with RESULT_OK and the typed address as the
 * "login" extra.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tortetia.salon.skoda.api.response.AuthReset;
import com.tortetia.salon.skoda.utils.TortetiaUtils;
import com.tortetia.salon.skoda.utils.ProgressStandardHelper;
import com.tortetia.salon.skoda.widget.ActionbarView;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RemindPasswordActivity extends BaseAppCompatActivity {
    private static final String TAG = "RemindPasswordActivity";
    private EditText etLoginView;
    private ProgressStandardHelper progressHelper;
    boolean bError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_password);
        progressHelper = new ProgressStandardHelper(this, true, true);

        etLoginView = (EditText)findViewById(R.id.et_login);
        Button btnRemindPassword = (Button)findViewById(R.id.btn_remind_password);
        btnRemindPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TortetiaUtils.isNetworkConnection(RemindPasswordActivity.this)) {
                    String login = etLoginView.getText().toString();
                    // An empty field and a malformed address get different messages, and focus
                    // returns to the field in both cases. No request is sent for either.
                    if (TextUtils.isEmpty(login) || !TortetiaUtils.isEmailValid(login)) {
                        if(TextUtils.isEmpty(login))
                            etLoginView.setError(getString(R.string.error_et_password_remind_email_field_required));
                        else
                            etLoginView.setError(getString(R.string.error_et_password_remind_email_field_invalid));
                        etLoginView.requestFocus();
                    } else {
                        doResetPassword(login);
                    }
                }
                else
                    showNetworkMessage(RemindPasswordActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The settings and my-cars icons of the actionbar are hidden on every resume, so they stay
        // hidden after returning from other screens.
        ActionbarView actionbarView = ((ActionbarView)findViewById(R.id.activity_actionbar));
        ImageView imgSettings = (ImageView)actionbarView.findViewById(R.id.view_actionbar_settings);
        imgSettings.setVisibility(View.GONE);
        ImageView myCarsImageView = (ImageView)findViewById(R.id.view_actionbar_my_vw);
        myCarsImageView.setVisibility(View.GONE);
    }

    private void doResetPassword(String login) {

        // The soft keyboard tied to the login field's window is hidden before the progress helper
        // starts.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etLoginView.getWindowToken(), 0);
        progressHelper.start();
        apiService.authReset(login)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AuthReset>() {
                    @Override
                    public final void onCompleted() {
                        bError = false;
                    }
                    @Override
                    public final void onError(Throwable e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        progressHelper.showMessage(e.getMessage());
                        progressHelper.onComplete();
                        bError = true;
                    }
                    @Override
                    public final void onNext(AuthReset authReset) {
                        // The server reports problems in the response's error list. Only the first
                        // is shown, and the user can retry from the same screen.
                        if(authReset.getErrors().size() > 0) {
                            progressHelper.showMessage(authReset.getErrors().get(0));
                            progressHelper.onComplete();
                        }
                        else{
                            progressHelper.hide();

                            Intent intent = new Intent();
                            // The address is read before the field is cleared on the next line.
                            // Reversing the two steps would return an empty login.
                            intent.putExtra("login", etLoginView.getText().toString());
                            setResult(Activity.RESULT_OK, intent);
                            etLoginView.setText("");
                            finish();
                        }
                    }
                });
    }
}
