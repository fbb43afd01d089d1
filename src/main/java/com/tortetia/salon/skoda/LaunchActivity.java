/*
 * Acts as the entry screen. It starts WorkerService if it is not already running, then sends the
 * user to the dashboard or to the login screen depending on saved credentials. The choice rests on
 * values that a login stores in shared preferences.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.tortetia.salon.skoda.service.WorkerService;

public class LaunchActivity extends Activity{
    private static final String TAG = "LaunchActivity";

    private boolean isServiceStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // check worker service and start
        if (!WorkerService.isRunning){

            startService(new Intent(LaunchActivity.this, WorkerService.class));

            isServiceStarted = true;
        }

        // check user login and password saved in shared preferences
        SharedPreferences pref = getSharedPreferences(getString(R.string.pref_name), Context.MODE_PRIVATE);

        Long idUser = pref.getLong("idUser", 0L);
        String login = pref.getString("login", null);
        String password = pref.getString("password", null);

        // A missing idUser reads as 0, so the dashboard opens only when a positive id, a non-empty
        // login and a non-empty password are all saved. For example, idUser 7 with an empty
        // password goes to LoginActivity.
        if (idUser > 0L && !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)){

            Intent intent = new Intent(LaunchActivity.this, DashboardActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK together with CLEAR_TASK starts the dashboard in a fresh task, so Back does
            // not return to this launch screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            finish();
            startActivity(intent);

        } else {

            Intent intent = new Intent(LaunchActivity.this, LoginActivity.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            finish();
            startActivity(intent);
        }
    }
}
