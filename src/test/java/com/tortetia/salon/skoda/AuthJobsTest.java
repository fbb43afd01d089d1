package com.tortetia.salon.skoda;

import android.content.Context;
import android.content.SharedPreferences;

import com.tortetia.salon.skoda.service.WorkerService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AuthJobsTest extends AppTestBase {

    @Test
    public void logInOpensDashboard() {
        LaunchActivity launch = open(LaunchActivity.class);
        final WorkerService service = startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        type(login, R.id.et_email, "demo@example.com");
        type(login, R.id.et_password, "demo1234");
        click(login, R.id.btn_sign_in);
        final SharedPreferences pref = app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE);
        waitFor("login saved", () -> "demo1234".equals(pref.getString("password", null)));
        follow(login, DashboardActivity.class);
    }

    @Test
    public void savedLoginOpensDashboard() {
        startLoggedIn();
    }
}
