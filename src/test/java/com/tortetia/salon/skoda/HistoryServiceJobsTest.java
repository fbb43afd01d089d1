/*
 * Robolectric tests that drive the app's history screens, WorkerService, beacon notifications and
 * the screen-off keeper against the local DealerApiServer fixture held in server. A test usually
 * logs in through the base class, moves between screens with click and follow, and uses waitFor
 * wherever a result arrives through network work. It then checks the server's records, the TinyDB
 * cache or the answers WorkerService posts on the Otto bus. The answers subscriber is registered
 * in listen and unregistered in stopListening. ask clears it, posts a question and idles so the
 * reply is collected. historyScreen stores the car screen in myCar for tests that return to it
 * later.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.squareup.otto.Subscribe;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.Notification;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.eventBus.BusProvider;
import com.tortetia.salon.skoda.eventBus.event.AddNewCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeleteCarEvent;
import com.tortetia.salon.skoda.eventBus.event.DeletedCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.GetDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.GetLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.GetLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.GetUserEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultCarEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseDefaultPhone;
import com.tortetia.salon.skoda.eventBus.event.ResponseLastBeacon;
import com.tortetia.salon.skoda.eventBus.event.ResponseLocationsEvent;
import com.tortetia.salon.skoda.eventBus.event.ResponseUserEvent;
import com.tortetia.salon.skoda.eventBus.event.UpdateCarEvent;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TinyDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import dealerapi.DealerApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car history, the background service, beacon notifications and the screen-off keeper. */
public class HistoryServiceJobsTest extends AppTestBase {

    /** What WorkerService answers on the bus. */
    public static class Answers {
        /**
         * Every answer event lands here in arrival order. ask clears the list before each
         * question, but events posted without ask, such as DeletedCarEvent, accumulate until the
         * next clear.
         */
        final List<Object> got = new ArrayList<>();

        /**
         * Otto picks a handler by the event's exact parameter type, so each answer type needs its
         * own method. All of them feed the same list.
         */
        @Subscribe public void on(ResponseUserEvent e) { got.add(e); }
        @Subscribe public void on(ResponseLocationsEvent e) { got.add(e); }
        @Subscribe public void on(ResponseDefaultCarEvent e) { got.add(e); }
        @Subscribe public void on(ResponseDefaultPhone e) { got.add(e); }
        @Subscribe public void on(ResponseLastBeacon e) { got.add(e); }
        @Subscribe public void on(DeletedCarEvent e) { got.add(e); }

        <T> T last(Class<T> cls) {
            for (int i = got.size() - 1; i >= 0; i--) {
                if (cls.isInstance(got.get(i))) {
                    return cls.cast(got.get(i));
                }
            }
            // Null means nothing of that type has arrived yet. waitFor polls on this, and ask
            // turns it into an AssertionError.
            return null;
        }
    }

    /**
     * A fresh instance comes with each test instance, so answers never carry over between tests.
     */
    private final Answers answers = new Answers();
    private TinyDB db;
    /**
     * Set only by historyScreen. historyPhotoIsShownTurnedLocalAndStored clicks its history button
     * again to reload the list after a save.
     */
    private MySkodaActivity myCar;

    @Before
    public void listen() {
        // The cache is read over the application context, the same store the service writes its
        // kept login data to.
        db = new TinyDB(app());
        // Registered before the test body runs, so replies the service posts during the first post
        // are already caught.
        BusProvider.getInstance().register(answers);
    }

    @After
    public void stopListening() {
        // Without this, the bus singleton would keep delivering events to the previous test's
        // Answers instances.
        BusProvider.getInstance().unregister(answers);
    }

    // ---- car history ----

    @Test
    public void carHistoryIsListedShownEditedAndDeleted() {
        // The server starts with one history entry, which is the single row checked here. Adding
        // makes the count 2, while edit and delete keep it at 1 or 0.
        HistoryActivity list = historyScreen();
        ListView rows = (ListView) list.findViewById(R.id.list_history);
        // The row is built straight from the adapter, so its title, date and buttons can be read
        // and clicked without relying on the ListView's laid-out children.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Przegląd po 30 000 km", text(row, R.id.text_view_history_title));
        assertEquals("2026-03-12", text(row, R.id.text_view_history_date));

        // Position 0 with row id 1 opens the read-only view of that entry.
        rows.performItemClick(row, 0, 1);
        HistoryShowActivity show = follow(list, HistoryShowActivity.class);
        assertEquals("Przegląd po 30 000 km", text(show, R.id.tv_history_title));
        assertEquals("2026-03-12", text(show, R.id.tv_history_date));
        // The entry's service types come out one per row, in the stored order.
        assertEquals(Arrays.asList("Przegląd okresowy", "Wymiana oleju"), rowTexts(show, R.id.list_history_types, R.id.tv_history_type));
        // Editing from the read-only screen opens the form with the same title already filled in.
        click(show, R.id.btn_history_edit);
        assertEquals("Przegląd po 30 000 km", text(follow(show, HistoryDetailsActivity.class), R.id.et_history_title));

        // The row's own edit button skips the read-only screen. In the form, the types are joined
        // with ", " into one field.
        row.findViewById(R.id.btn_history_edit).performClick();
        HistoryDetailsActivity edit = follow(list, HistoryDetailsActivity.class);
        assertEquals("Przegląd okresowy, Wymiana oleju", text(edit, R.id.et_history_types));

        // Delete first asks for confirmation. The removal happens through the network, so the test
        // polls until both the server's list and the adapter are empty.
        row.findViewById(R.id.btn_history_delete).performClick();
        confirm();
        waitFor("entry deleted and list reloaded", () -> server.getHistory().isEmpty() && rows.getAdapter().getCount() == 0);
    }

    @Test
    public void historyDeleteOfflineOrOfAGoneEntryIsReported() {
        HistoryActivity list = historyScreen();
        ListView rows = (ListView) list.findViewById(R.id.list_history);
        View row = rows.getAdapter().getView(0, null, rows);
        // The current NetworkInfo is kept so the connection can be restored later in the test.
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, delete only shows the offline snackbar. No confirmation dialog
        // is opened and no request is made.
        shadowOf(network).setActiveNetworkInfo(null);
        row.findViewById(R.id.btn_history_delete).performClick();
        idle();
        assertEquals("Brak połączenia z siecią", text(list, android.support.design.R.id.snackbar_text));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(network).setActiveNetworkInfo(online);
        row.findViewById(R.id.btn_history_delete).performClick();
        confirm();
        waitFor("entry deleted", () -> server.getHistory().isEmpty());
        // The row view still holds the entry that is now gone from the server. A second delete
        // therefore reaches the server and its refusal text appears in the progress view.
        row.findViewById(R.id.btn_history_delete).performClick();
        confirm();
        waitFor("server's refusal shown", () -> text(list, R.id.tv_progress_complete).contains("Nie znaleziono wpisu historii."));
    }

    @Test
    public void newHistoryEntryWithCameraPhotoIsStored() throws Exception {
        HistoryDetailsActivity details = addEntry(historyScreen());
        // Row 5 is the "other" type, checked in chooseTypes. Choosing it reveals the extra
        // description field.
        chooseTypes(details, 0, 5);
        assertEquals(View.VISIBLE, details.findViewById(R.id.et_history_additional).getVisibility());
        assertEquals("Przegląd okresowy, Inne", text(details, R.id.et_history_types));
        type(details, R.id.et_history_title, "Wymiana klocków");
        type(details, R.id.et_history_additional, "Klocki hamulcowe przód");
        String photo = takePhoto(details);
        // The captured file is listed under its file name before the entry is saved.
        assertEquals(Collections.singletonList(photo), rowTexts(details, R.id.list_history_files, R.id.tv_history_file_name));

        click(details, R.id.btn_history_save);
        // Saving is asynchronous. The form finishes only after the server has the new entry, so
        // the test waits for both.
        waitFor("entry stored", () -> server.getHistory().size() == 2 && details.isFinishing());
        // The new entry is appended after the seeded one. It belongs to car 1, keeps the chosen
        // types in order, and its first attachment has the captured file's name.
        DealerApiServer.History stored = server.getHistory().get(1);
        assertEquals("Wymiana klocków", stored.title);
        assertEquals("Klocki hamulcowe przód", stored.additional);
        assertEquals(1L, (long) stored.idUserCar);
        assertEquals("Przegląd okresowy", stored.historyTypesArray.get(0).name);
        assertEquals("Inne", stored.historyTypesArray.get(1).name);
        assertEquals(photo, stored.attachments.get(0).name);
    }

    @Test
    public void editedHistoryEntryIsUpdatedWithANewPhoto() throws Exception {
        HistoryActivity list = historyScreen();
        ListView rows = (ListView) list.findViewById(R.id.list_history);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_history_edit).performClick();
        HistoryDetailsActivity details = follow(list, HistoryDetailsActivity.class);
        // The form is edited only after the loading indicator is gone, which means the entry's
        // data has loaded.
        waitFor("types loaded", () -> details.findViewById(R.id.indicator_content).getVisibility() == View.GONE);
        type(details, R.id.et_history_title, "Przegląd po 30 000 km i filtry");
        String photo = takePhoto(details);
        click(details, R.id.btn_history_save);
        waitFor("entry updated", () -> details.isFinishing());
        // Updating keeps a single entry, keeps both of its types and adds the new photo as its
        // first attachment.
        assertEquals(1, server.getHistory().size());
        DealerApiServer.History stored = server.getHistory().get(0);
        assertEquals("Przegląd po 30 000 km i filtry", stored.title);
        assertEquals(2, stored.historyTypesArray.size());
        assertEquals(photo, stored.attachments.get(0).name);
    }

    @Test
    public void historyEntryFormRefusesMissingFieldsAndCameraWithoutPermission() {
        HistoryDetailsActivity details = addEntry(historyScreen());
        click(details, R.id.btn_history_save);
        // An empty title is refused with an error on the title field itself.
        assertEquals("Proszę podać tytuł", String.valueOf(((TextView) details.findViewById(R.id.et_history_title)).getError()));

        type(details, R.id.et_history_title, "Opony");
        click(details, R.id.btn_history_save);
        // With a title but no types, a dialog asks for at least one service.
        assertTrue(shownDialogText().contains("Proszę wybrać przynajmniej jedną usługę z listy"));

        // Choosing only the "other" type makes its description mandatory. That error is set on the
        // extra field.
        chooseTypes(details, 5);
        click(details, R.id.btn_history_save);
        assertEquals("Proszę opisać inną usługę", String.valueOf(((TextView) details.findViewById(R.id.et_history_additional)).getError()));
        // Ticking row 5 again in the dialog unticks it, so the extra field is hidden again.
        chooseTypes(details, 5);
        assertEquals(View.GONE, details.findViewById(R.id.et_history_additional).getVisibility());

        click(details, R.id.btn_history_take_a_picture);
        // No permission has been granted yet, so the camera button requests permissions and the
        // request includes CAMERA.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // -1 is the Android value for a denied permission. The answer produces a toast about
        // revoked permissions.
        details.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals("Część uprawnień została cofnięta", ShadowToast.getTextOfLatestToast());
        // a request cancelled before an answer grants nothing either
        int toasts = ShadowToast.shownToastCount();
        // Empty arrays also count as not granted, so exactly one more toast is shown.
        details.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // None of the refusals reached the server, which still holds only the seeded entry.
        assertEquals(1, server.getHistory().size());
    }

    @Test
    public void historyPhotoIsShownTurnedLocalAndStored() throws Exception {
        HistoryDetailsActivity details = addEntry(historyScreen());
        chooseTypes(details, 5);
        type(details, R.id.et_history_title, "Rysa na drzwiach");
        type(details, R.id.et_history_additional, "Zdjęcie rysy");
        // takePhoto writes a 40 by 20 landscape image to the file the app chose.
        String photo = takePhoto(details);
        ListView files = (ListView) details.findViewById(R.id.list_history_files);
        // Clicking the file row opens the image viewer for that local file before anything is
        // saved.
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        assertShownTurned(follow(details, HistoryImageViewActivity.class));

        click(details, R.id.btn_history_save);
        waitFor("entry stored", () -> server.getHistory().size() == 2);
        // After saving, the history list is opened again from the car screen so it is reloaded
        // with both entries.
        click(myCar, R.id.btn_history);
        HistoryActivity list = follow(myCar, HistoryActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.list_history);
        waitFor("both entries listed", () -> rows.getAdapter().getCount() == 2);
        // Position 0 with row id 2 opens the newly stored entry. Its "other" type is shown with
        // the extra description in parentheses.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 2);
        HistoryShowActivity show = follow(list, HistoryShowActivity.class);
        assertEquals(Collections.singletonList("Inne (Zdjęcie rysy)"), rowTexts(show, R.id.list_history_types, R.id.tv_history_type));
        assertEquals(Collections.singletonList(photo), rowTexts(show, R.id.list_history_files, R.id.tv_history_file_name));
        ListView stored = (ListView) show.findViewById(R.id.list_history_files);
        // The same file is opened again, this time from the stored entry's screen, and must also
        // be shown turned.
        stored.performItemClick(stored.getAdapter().getView(0, null, stored), 0, 0);
        assertShownTurned(follow(show, HistoryImageViewActivity.class));
    }

    // ---- background service ----

    @Test
    public void serviceKeepsLoginDataAndAnswersTheScreens() {
        // Logging in makes the service fetch data and write it to TinyDB. The test polls until
        // locations, notification rules and the default car are all kept.
        startLoggedIn();
        waitFor("login data kept", () -> db.getListObject("locations", Location.class).size() == 2
                && db.getListObject("notifications", Notification.class).size() == 3
                && db.getObject("defaultCar", Car.class) != null);
        assertEquals(1, db.getListObject("cars", Car.class).size());
        assertEquals("Jan", ((User) db.getObject("user", User.class)).getFirstName());

        // Each question is answered from the kept data. Users, locations, cars and the default ids
        // all match the server fixture.
        ResponseUserEvent user = ask(new GetUserEvent(), ResponseUserEvent.class);
        assertEquals("Jan", user.getUser().getFirstName());
        assertEquals(2, user.getLocations().size());
        assertEquals(1, user.getCars().size());
        assertEquals(1L, (long) user.getDefaultCarId());
        ResponseLocationsEvent locations = ask(new GetLocationsEvent(), ResponseLocationsEvent.class);
        assertEquals(2, locations.getLocations().size());
        assertEquals(1L, (long) locations.getDefaultIdLocation());
        ResponseDefaultCarEvent car = ask(new GetDefaultCarEvent(), ResponseDefaultCarEvent.class);
        assertEquals("Model A", car.getCar().getName());
        assertEquals("Anna Nowak", car.getConsultant().getName());
        assertEquals("800100200", phone(GetDefaultPhone.PHONE_ASSISTANCE));
        // Before any beacon has been ranged, the last beacon's major is 0.
        assertEquals(0, ask(new GetLastBeacon(), ResponseLastBeacon.class).getMajor());

        // started again by the system, it answers from what it kept before any network answer
        service.destroy();
        service = Robolectric.buildService(WorkerService.class).create().startCommand(0, 2);
        assertEquals("Jan", ask(new GetUserEvent(), ResponseUserEvent.class).getUser().getFirstName());
        assertEquals("Model A", ask(new GetDefaultCarEvent(), ResponseDefaultCarEvent.class).getCar().getName());
    }

    @Test
    public void defaultPhoneIsOfTheUsersLocationElseOfTheFirst() {
        // The user's location id is 2, so every phone type is taken from the second location's
        // numbers.
        server.getUsers().get(0).idLocation = 2L;
        startLoggedIn();
        waitFor("locations kept", () -> db.getListObject("locations", Location.class).size() == 2);
        assertEquals("800100300", phone(GetDefaultPhone.PHONE_ASSISTANCE));
        assertEquals("122000203", phone(GetDefaultPhone.PHONE_REPURCHASE));
        assertEquals("122000201", phone(GetDefaultPhone.PHONE_SALON));
        assertEquals("122000202", phone(GetDefaultPhone.PHONE_SERVICE));

        // This login's user carries location 99, which neither kept location has. The assistance
        // number therefore falls back to the first location's.
        Intent login = new Intent(WorkerService.SET_LOGGED_USER)
                .putExtra("user", new User(1L, 99L, "demo@example.com", "Jan", "Kowalski", null, "600100200"))
                .putExtra("login", "demo@example.com").putExtra("password", "demo1234");
        // Sent through LocalBroadcastManager, which reaches only receivers inside this app. This
        // is the channel the service listens on.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(login);
        idle();
        assertEquals("800100200", phone(GetDefaultPhone.PHONE_ASSISTANCE));
    }

    @Test
    public void serviceTakesLoginDataOnlyFromTheAppAndAnswersItsAsk() {
        startLoggedIn();
        waitFor("user kept", () -> db.getObject("user", User.class) != null);
        // the same broadcast sent system-wide, as any other app could, is not taken
        app().sendBroadcast(new Intent(WorkerService.SET_LOGGED_USER)
                .putExtra("user", new User(7L, 2L, "obcy@example.com", "Obcy", "Ktoś", null, "600000000"))
                .putExtra("login", "obcy@example.com").putExtra("password", "obce1234"));
        idle();
        assertEquals("Jan", ((User) db.getObject("user", User.class)).getFirstName());
        assertEquals("demo1234", app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE)
                .getString("password", null));

        // The reply arrives on whatever action the request's "action" extra names. This receiver
        // listens on that action to catch it.
        final List<User> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add((User) intent.getParcelableExtra("user"));
            }
        }, new IntentFilter("salon.test.user"));
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(WorkerService.GET_LOGGED_USER).putExtra("action", "salon.test.user"));
        idle();
        // Exactly one reply comes back, and it carries the user kept from the real login.
        assertEquals(1, got.size());
        assertEquals("Jan", got.get(0).getFirstName());
    }

    @Test
    public void failedLocationsAnswerKeepsTheCachedOnes() {
        startLoggedIn();
        waitFor("locations kept", () -> db.getListObject("locations", Location.class).size() == 2);
        // The new service is only created, not started. It still fetches locations, and with the
        // endpoint unavailable that fetch fails.
        service.destroy();
        server.makeUnavailable("/api/locations");
        service = Robolectric.buildService(WorkerService.class).create();
        // The failure is seen only in the WorkerService log. The test waits for it before checking
        // that both cached locations are still served.
        waitFor("locations answer failed", () -> ShadowLog.getLogsForTag("WorkerService").stream()
                .anyMatch(log -> log.msg.startsWith("Brak lokalizacji:")));
        assertEquals(2, ask(new GetLocationsEvent(), ResponseLocationsEvent.class).getLocations().size());
    }

    @Test
    public void wakeLockIsHeldOnceAndReleasedWithTheService() {
        // Two start commands still leave the most recent wake lock held, and destroying the
        // service releases it.
        service = Robolectric.buildService(WorkerService.class).create().startCommand(0, 1).startCommand(0, 2);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        service.destroy();
        assertFalse(lock.isHeld());

        // only bound, never started: destroyed without holding the lock
        service = Robolectric.buildService(WorkerService.class).create().bind();
        service.destroy();
        // Cleared so the field no longer refers to a destroyed controller.
        service = null;
    }

    @Test
    public void serviceLogsInAgainWhenTheNetworkReturns() {
        // The server's password no longer matches the one stored in preferences below, so the
        // first automatic login fails.
        server.getUsers().get(0).password = "zmienione";
        app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE).edit()
                .putLong("idUser", 1L).putString("login", "demo@example.com").putString("password", "demo1234").commit();
        open(LaunchActivity.class);
        startRequestedService();
        // The failure is observable only through the log. After it, isLogged is false and no user
        // is cached.
        waitFor("first login failed", () -> ShadowLog.getLogsForTag("WorkerService").stream()
                .anyMatch(log -> log.msg.startsWith("User login failed")));
        assertFalse(WorkerService.isLogged);
        assertNull(db.getObject("user", User.class));

        server.getUsers().get(0).password = "demo1234";
        // With the password matching again, a connectivity broadcast with EXTRA_NO_CONNECTIVITY
        // false makes the service try the stored login once more.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        waitFor("logged in again", () -> WorkerService.isLogged && db.getObject("user", User.class) != null);
    }

    @Test
    public void serviceFollowsCarAddUpdateAndDelete() {
        startLoggedIn();
        waitFor("default car", () -> db.getObject("defaultCar", Car.class) != null);
        // Adding a car is handled synchronously on the post, so the cache already has 2 cars
        // without waiting.
        BusProvider.getInstance().post(new AddNewCarEvent(new Car(9L, "Model B", "2022", "2.0 diesel", "XDLBB22F7RA000201", "2027-05-20", "2027-05-20")));
        assertEquals(2, db.getListObject("cars", Car.class).size());

        // Updating car 1 changes it both in the kept car list and in the default car reported over
        // the bus.
        BusProvider.getInstance().post(new UpdateCarEvent(1L, "Model A Sport", "2021", "1.5 benzyna", "XDLAA11E5PA000100", "2027-03-01", "2027-06-15"));
        assertEquals("Model A Sport", ((Car) db.getListObject("cars", Car.class).get(0)).getName());
        assertEquals("Model A Sport", ask(new GetDefaultCarEvent(), ResponseDefaultCarEvent.class).getCar().getName());

        // Only the id matters for a delete. The rest of the Car is null.
        BusProvider.getInstance().post(new DeleteCarEvent(new Car(1L, null, null, null, null, null, null)));
        // Deleting goes through the server, so the test waits for the DeletedCarEvent posted when
        // the deletion completes.
        waitFor("car deleted", () -> answers.last(DeletedCarEvent.class) != null);
        DeletedCarEvent deleted = answers.last(DeletedCarEvent.class);
        // Car 9 was added only locally. After car 1 is deleted it is the only car left, the server
        // has no cars, the default car id becomes 0 and the kept default car is removed.
        assertEquals(1, deleted.getCars().size());
        assertEquals(9L, (long) deleted.getCars().get(0).getIdUserCar());
        assertEquals(0L, (long) deleted.getDefaultCarId());
        assertTrue(server.getCars().isEmpty());
        assertNull(db.getObject("defaultCar", Car.class));
    }

    // ---- beacon notifications ----

    @Test
    public void beaconInRangePostsANotificationThatOpensItsScreen() {
        // Bluetooth is on before login, so the service sets up the ranging listener at start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startLoggedIn();
        waitFor("notification rules", () -> db.getListObject("notifications", Notification.class).size() == 3);
        BeaconManager beacons = BeaconManager.getLastCreated();
        Region salon = beacons.getMonitoredRegions().get(0);
        // Entering the monitored region starts ranging that one region.
        beacons.getMonitoringListener().onEnteredRegion(salon, Collections.<Beacon>emptyList());
        assertEquals(1, beacons.getRangedRegions().size());

        // Beacon 101 at near range posts a notification whose id is the beacon's major.
        beacons.getRangingListener().onBeaconsDiscovered(salon, Collections.singletonList(beacon(101, -65)));
        android.app.Notification welcome = notification(101);
        assertEquals("Witamy w salonie", welcome.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The notification's intent opens the notification screen. It shows the rule's title and
        // puts the description in a WebView.
        NotificationActivity screen = open(NotificationActivity.class, shadowOf(welcome.contentIntent).getSavedIntent());
        assertEquals("Witamy w salonie", text(screen, R.id.tv_notification_title));
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.wv_notification_description))
                .getLastLoadDataWithBaseURL().data.contains("Doradca zaraz do Ciebie podejdzie."));

        // Beacon 102's notification instead opens the service screen.
        beacons.getRangingListener().onBeaconsDiscovered(salon, Collections.singletonList(beacon(102, -65)));
        Intent module = shadowOf(notification(102).contentIntent).getSavedIntent();
        assertEquals(ServiceActivity.class.getName(), module.getComponent().getClassName());
    }

    @Test
    public void beaconOutOfRangeOrWithinRefreshTimePostsNone() throws Exception {
        startLoggedIn();
        BeaconManager beacons = BeaconManager.getLastCreated();
        // With Bluetooth off at login, there is no ranging listener until the STATE_ON broadcast
        // arrives.
        assertNull(beacons.getRangingListener());
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        waitFor("notification rules", () -> db.getListObject("notifications", Notification.class).size() == 3);
        Region salon = beacons.getMonitoredRegions().get(0);
        beacons.getMonitoringListener().onEnteredRegion(salon, Collections.<Beacon>emptyList());

        // 103 wants immediate, 102 near at most, 200 has no rule; then 103 close enough
        beacons.getRangingListener().onBeaconsDiscovered(salon, Arrays.asList(beacon(103, -65), beacon(102, -80), beacon(200, -50)));
        Thread.sleep(300);
        // Only this sighting of 103, at immediate range, meets its rule. That gives a single
        // notification, opening the accessories screen, and 103 becomes the last beacon.
        beacons.getRangingListener().onBeaconsDiscovered(salon, Collections.singletonList(beacon(103, -50)));
        assertEquals(AccessoriesActivity.class.getName(), shadowOf(notification(103).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, notifications().size());
        assertEquals(103, ask(new GetLastBeacon(), ResponseLastBeacon.class).getMajor());

        // seen again within its refresh time: none
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        beacons.getRangingListener().onBeaconsDiscovered(salon, Collections.singletonList(beacon(103, -50)));
        Thread.sleep(300);
        // Beacon 101 at far range still gets a notification. Waiting for it shows the sightings
        // have been handled, so a count of 1 proves 103 was not notified again within its refresh
        // time.
        beacons.getRangingListener().onBeaconsDiscovered(salon, Collections.singletonList(beacon(101, -80)));
        notification(101);
        Thread.sleep(100);
        assertEquals(1, notifications().size());

        // Leaving the region resets the last beacon's major to 0.
        beacons.getMonitoringListener().onExitedRegion(salon);
        assertEquals(0, ask(new GetLastBeacon(), ResponseLastBeacon.class).getMajor());
    }

    // ---- screen-off keeper ----

    @Test
    public void screenOffStartsTheKeeperBoundToTheServiceUntilScreenOn() {
        startLoggedIn();
        // Turning the screen off makes the service start the keeper activity. The new-task flag is
        // needed because it is started from outside any activity.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent keeper = shadowOf(app()).getNextStartedActivity();
        assertEquals(NannyActivity.class.getName(), keeper.getComponent().getClassName());
        assertTrue((keeper.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // This hands bindService the binder the real service returns, so the keeper's connection
        // is made to it.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WorkerService.class),
                service.get().onBind(keeper));
        NannyActivity nanny = open(NannyActivity.class, keeper);
        // The keeper binds to the service once while it is shown.
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        // the host records the bind intent with the started services
        assertEquals(WorkerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Screen on finishes the keeper, and its one connection is unbound.
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(nanny.isFinishing());
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    // ---- helpers ----

    /** Logged in: dashboard, my car, history list with the default car's entries. */
    private HistoryActivity historyScreen() {
        // Waiting for the default car matters because the car screen and the history list are read
        // for that car.
        DashboardActivity dashboard = startLoggedIn();
        waitFor("default car", () -> db.getObject("defaultCar", Car.class) != null);
        click(dashboard, R.id.btn_car);
        myCar = follow(dashboard, MySkodaActivity.class);
        click(myCar, R.id.btn_history);
        HistoryActivity list = follow(myCar, HistoryActivity.class);
        ListView rows = (ListView) list.findViewById(R.id.list_history);
        // The list has loaded once its row count equals the server's entry count.
        waitFor("entries listed", () -> rows.getAdapter().getCount() == server.getHistory().size());
        return list;
    }

    private HistoryDetailsActivity addEntry(HistoryActivity list) {
        click(list, R.id.btn_history_add);
        HistoryDetailsActivity details = follow(list, HistoryDetailsActivity.class);
        // The form can be used only after the history types have loaded and the indicator is
        // hidden.
        waitFor("types loaded", () -> details.findViewById(R.id.indicator_content).getVisibility() == View.GONE);
        return details;
    }

    /** Opens the types dialog, ticks the given rows and confirms. */
    private void chooseTypes(HistoryDetailsActivity details, int... rows) {
        // The types field opens its dialog when it gains focus, so focus goes to the title first
        // to make the later request a real focus change.
        details.findViewById(R.id.et_history_title).requestFocus();
        details.findViewById(R.id.et_history_types).requestFocus();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // There are six types, and the last one, "other", is the one that reveals the extra field.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Inne", list.getAdapter().getItem(5).toString());
        for (int row : rows) {
            // Each click toggles a row, so listing the same row in two calls unticks it again.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Plays the camera: the permissions granted, the capture answered with an image at the path the app chose. */
    private String takePhoto(HistoryDetailsActivity details) throws Exception {
        // All three permissions are granted up front, so clicking the camera button starts the
        // capture instead of asking for permissions.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "camera.example.CaptureActivity";
        // A resolvable capture activity is registered so the app finds a camera to send the
        // capture intent to.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots it found first, and each test has its own files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        click(details, R.id.btn_history_take_a_picture);
        ShadowActivity.IntentForResult capture = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app passes EXTRA_OUTPUT as a content Uri. Its last segment is the file's name in the
        // app's external Pictures folder.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(details.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The app must create the target file before starting the camera.
        assertTrue(photo.exists());
        // A 40 by 20 PNG plays the taken photo. Its width is greater than its height, which
        // assertShownTurned relies on.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The result carries no data, because the photo is already at the output path.
        shadowOf(details).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        return photo.getName();
    }

    /** A landscape photo comes out higher than wide. */
    private void assertShownTurned(HistoryImageViewActivity viewer) {
        ImageView image = (ImageView) viewer.findViewById(R.id.img_history_view);
        waitFor("photo shown", () -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
        // From the 40 by 20 image, the drawable must be taller than wide.
        assertTrue("turned 90°", image.getDrawable().getIntrinsicHeight() > image.getDrawable().getIntrinsicWidth());
    }

    private void confirm() {
        // Idling first lets the dialog be shown, and idling after the click runs the work it
        // started.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String shownDialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the message view from the dialog's window, since the dialog offers no getter for
        // its text.
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private <T> T ask(Object question, Class<T> answer) {
        // Clearing first ensures last returns only the reply to this question.
        answers.got.clear();
        BusProvider.getInstance().post(question);
        // Idling lets replies posted through the main looper arrive before the result is read.
        idle();
        T got = answers.last(answer);
        if (got == null) {
            throw new AssertionError("no " + answer.getSimpleName());
        }
        return got;
    }

    private String phone(int type) {
        // The type constant chooses which of the location's numbers the service returns.
        return ask(new GetDefaultPhone(type), ResponseDefaultPhone.class).getPhone();
    }

    /** measuredPower -59 dBm: rssi -50 immediate, -65 near, -80 far. */
    private static Beacon beacon(int major, int rssi) {
        // Uses the service's proximity UUID so the beacons belong to the monitored region. Minor
        // is 1 and measured power is -59.
        return new Beacon(WorkerService.ESTIMOTE_PROXIMITY_UUID, major, 1, -59, rssi);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private android.app.Notification notification(int id) {
        // Notifications are posted after ranging work, so the test polls until the given id
        // appears.
        waitFor("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    private static List<String> rowTexts(Activity activity, int listId, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter rather than taken from laid-out children, giving
            // one text per adapter item in order.
            texts.add(text(list.getAdapter().getView(i, null, list), textId));
        }
        return texts;
    }
}
