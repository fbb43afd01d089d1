package com.tortetia.salon.skoda;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortetia.salon.skoda.service.WorkerService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dealerapi.DealerApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: the dealer-API replacement on loopback (reached through the
 * JVM proxy settings), activities and WorkerService started the way the app asks for them, the main
 * looper run until the app's Rx answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static DealerApiServer server;

    private final List<ActivityController<?>> activities = new ArrayList<>();
    protected ServiceController<WorkerService> service;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = DealerApiServer.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        server.reset();
        WorkerService.isRunning = false;
    }

    @After
    public void stopHost() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens an activity as the system would for this intent. */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = launch(cls, intent).get();
        idle();
        return activity;
    }

    /** Opens an activity, before any answer has come in; its controller recreates it. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        return controller;
    }

    protected <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(app(), cls));
    }

    /** Opens the activity that {@code from} started last, and checks its class. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + cls.getSimpleName() + " to start, got " + next);
        }
        return open(cls, next);
    }

    /** Creates WorkerService when the app has asked for it. */
    protected WorkerService startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            fail("WorkerService was not started");
        }
        service = Robolectric.buildService(WorkerService.class, intent).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /** The demo user's saved login: LaunchActivity opens the dashboard and WorkerService logs in again. */
    protected DashboardActivity startLoggedIn() {
        app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putLong("idUser", 1L).putString("login", "demo@example.com").putString("password", "demo1234").commit();
        LaunchActivity launch = open(LaunchActivity.class);
        startRequestedService();
        waitFor("WorkerService logged in", () -> WorkerService.isLogged);
        return follow(launch, DashboardActivity.class);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's network answers come through it). */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < deadline) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error an EditText shows, or null. */
    protected String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
