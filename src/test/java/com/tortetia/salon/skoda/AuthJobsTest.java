/*
 * Drives the login, registration, terms, password reminder and action bar screens against the stub
 * dealer server. It checks what the screens show and what reaches the server or the saved
 * preferences. Each test starts from one activity and reaches the next screen through the clicks a
 * user makes. Background work is awaited by polling a condition with waitFor. Most tests open
 * LaunchActivity and start the service it asked for first, because the location list that
 * registration needs arrives through that service.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TinyDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import dealerapi.DealerApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthJobsTest extends AppTestBase {

    // ---- start and log in ----

    /** Also the start with no saved login: WorkerService is started and LoginActivity opens. */
    @Test
    public void logInOpensDashboard() {
        // The service is started only after LaunchActivity has asked for it, and the login screen
        // is then expected as the next screen.
        LaunchActivity launch = open(LaunchActivity.class);
        final WorkerService service = startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        type(login, R.id.et_email, "demo@example.com");
        type(login, R.id.et_password, "demo1234");
        click(login, R.id.btn_sign_in);
        // The login is kept in the preferences file named by R.string.pref_name, not in the
        // default preferences. The password key is polled because it is written only after the
        // server has answered.
        final SharedPreferences pref = app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE);
        waitFor("login saved", () -> "demo1234".equals(pref.getString("password", null)));
        assertEquals("demo@example.com", pref.getString("login", null));
        // The default of 0 would mean no id was stored. The expected 1 is the id the stub server
        // gives this account.
        assertEquals(1L, pref.getLong("idUser", 0L));
        follow(login, DashboardActivity.class);
    }

    @Test
    public void savedLoginOpensDashboard() {
        // startLoggedIn fails unless LaunchActivity opens the dashboard after WorkerService logged in
        startLoggedIn();
        // The service's static running flag must still be set once the dashboard is shown.
        assertTrue(WorkerService.isRunning);
    }

    @Test
    public void loginFormRefusesBadInputAndWrongPassword() {
        LoginActivity login = open(LoginActivity.class);
        EditText email = (EditText) login.findViewById(R.id.et_email);
        EditText password = (EditText) login.findViewById(R.id.et_password);

        // Only the email error is checked for two empty fields.
        signIn(login, "", "");
        assertEquals(login.getString(R.string.error_et_email_field_required), email.getError().toString());

        // An address with nothing after the @ counts as invalid rather than missing.
        signIn(login, "jan@", "demo1234");
        assertEquals(login.getString(R.string.error_et_email_field_invalid), email.getError().toString());

        // A three-letter password is refused locally. The email error from the previous press is
        // cleared, so each press re-checks every field.
        signIn(login, "demo@example.com", "abc");
        assertNull(email.getError());
        assertEquals(login.getString(R.string.error_et_password_field_incorrect), password.getError().toString());

        signIn(login, "demo@example.com", "");
        assertEquals(login.getString(R.string.error_et_password_field_required), password.getError().toString());
        // None of the locally refused presses may have started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // the server refuses a wrong password
        signIn(login, "demo@example.com", "zlehaslo1");
        // The server's refusal arrives asynchronously, so the email error is polled rather than
        // read at once.
        waitFor("login refused", () -> email.getError() != null);
        assertEquals(login.getString(R.string.error_et_email_field_incorrect), email.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // the server answers with the account but reports a problem with it
        server.addError("/api/auth/login", "Konto jest zablokowane.");
        signIn(login, "demo@example.com", "demo1234");
        // The wait also ends if a screen was started, so a wrongly accepted login fails on the
        // assertions below instead of timing out.
        waitFor("login refused", () -> email.getError() != null || shadowOf(login).getNextStartedActivity() != null);
        assertEquals(login.getString(R.string.error_et_email_field_incorrect), email.getError().toString());
        assertFalse(login.isFinishing());
    }

    // ---- register and terms ----

    @Test
    public void registerSendsFormAndLastBeacon() {
        // Bluetooth is switched on before launch, and the test then expects the service to have
        // created the BeaconManager read below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LaunchActivity launch = open(LaunchActivity.class);
        startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        // The location list opened on the register screen is read from the cache the service
        // fills.
        waitForLocations();

        // the phone sees a beacon of the salon
        BeaconManager beacons = BeaconManager.getLastCreated();
        // The beacon library's listeners are driven by hand: first entering the first monitored
        // region, then ranging one beacon. The 102 it is built with is the value later expected in
        // user.beacon.
        Region region = beacons.getMonitoredRegions().get(0);
        beacons.getMonitoringListener().onEnteredRegion(region, Collections.<Beacon>emptyList());
        beacons.getRangingListener().onBeaconsDiscovered(region,
                Collections.singletonList(new Beacon(WorkerService.ESTIMOTE_PROXIMITY_UUID, 102, 1, -59, -60)));

        click(login, R.id.btn_register);
        RegisterActivity register = follow(login, RegisterActivity.class);
        fillRegisterForm(register, "nowy@example.com");
        click(register, R.id.btn_reg_location);
        // The location picker is a popup list holding the server's two locations in server order.
        ListView popup = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        assertEquals(2, popup.getAdapter().getCount());
        assertEquals("Warszawa, ul. Przykładowa 10", ((Location) popup.getAdapter().getItem(0)).getDescription());
        assertEquals("Kraków, ul. Testowa 25", ((Location) popup.getAdapter().getItem(1)).getDescription());
        // Position 1 is the second location, whose id 2 is asserted below as idLocation.
        popup.performItemClick(popup.getAdapter().getView(1, null, popup), 1, 1);
        click(register, R.id.chk_regulamin);
        click(register, R.id.chk_zgoda);
        click(register, R.id.btn_reg_register);
        // The register screen finishing is the only sign of success awaited here.
        waitFor("registered", register::isFinishing);

        // The new account is expected at the end of the server's user list.
        DealerApiServer.User user = server.getUsers().get(server.getUsers().size() - 1);
        assertEquals("nowy@example.com", user.login);
        assertEquals("haslo123", user.password);
        assertEquals("Jan", user.firstName);
        assertEquals("Nowak", user.lastName);
        assertEquals("600700800", user.phone);
        assertEquals(Long.valueOf(2L), user.idLocation);
        assertEquals(102, user.beacon);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // The result is handed back to LoginActivity by hand. idle() then runs the queued UI work,
        // so the email field and the dialog can be read.
        shadowOf(login).receiveResult(register.getIntent(), Activity.RESULT_OK, shadowOf(register).getResultIntent());
        idle();
        assertEquals("nowy@example.com", text(login, R.id.et_email));
        assertEquals("Użytkownik został zarejestrowany", dialogMessage());
    }

    @Test
    public void registerFormRefusesBadInputAndTakenLogin() {
        LaunchActivity launch = open(LaunchActivity.class);
        startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        waitForLocations();
        click(login, R.id.btn_register);
        RegisterActivity r = follow(login, RegisterActivity.class);

        // Pressing register on a blank form must flag every field at once. The phone gets the
        // invalid message rather than a required one.
        click(r, R.id.btn_reg_register);
        assertError(r, R.id.et_reg_firstname, R.string.error_et_firstname_field_required);
        assertError(r, R.id.et_reg_lastname, R.string.error_et_lastname_field_required);
        assertError(r, R.id.et_reg_email, R.string.error_et_email_field_required);
        assertError(r, R.id.et_reg_password, R.string.error_et_password_field_required);
        assertError(r, R.id.et_reg_re_password, R.string.error_et_repassword_field_required);
        assertError(r, R.id.et_reg_phone, R.string.error_et_phone_field_invalid);
        assertError(r, R.id.btn_regulamin, R.string.error_et_regulamin_required);
        assertError(r, R.id.chk_zgoda, R.string.error_et_zgoda_required);

        fillRegisterForm(r, "jan@");
        // This makes the password five characters, too short, while the repeat field still holds
        // the longer one, so the repeat gets the mismatch error.
        type(r, R.id.et_reg_password, "abc12");
        click(r, R.id.btn_reg_register);
        assertError(r, R.id.et_reg_email, R.string.error_et_email_field_invalid);
        assertError(r, R.id.et_reg_password, R.string.error_et_password_field_to_short);
        assertError(r, R.id.et_reg_re_password, R.string.error_et_repassword_field_invalid);
        // A valid field gets no error next to invalid ones.
        assertNull(((TextView) r.findViewById(R.id.et_reg_firstname)).getError());

        // all fields good, no location: the location list opens instead
        fillRegisterForm(r, "demo@example.com");
        click(r, R.id.btn_reg_register);
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());
        ListView popup = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Choosing the first location leaves only the two checkboxes unmet.
        popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);

        // terms and consent unticked
        click(r, R.id.btn_reg_register);
        assertError(r, R.id.btn_regulamin, R.string.error_et_regulamin_required);
        assertError(r, R.id.chk_zgoda, R.string.error_et_zgoda_required);

        // the login is taken: the server's message, the form stays
        click(r, R.id.chk_regulamin);
        click(r, R.id.chk_zgoda);
        // Ticking the consent box clears its earlier error.
        assertNull(((CheckBox) r.findViewById(R.id.chk_zgoda)).getError());
        click(r, R.id.btn_reg_register);
        // The server's message is awaited in the progress text. The form stays open, and the
        // server keeps only its seeded account.
        waitFor("server refusal", () -> text(r, R.id.tv_progress_complete).length() > 0);
        assertEquals("Użytkownik o podanym adresie e-mail już istnieje.", text(r, R.id.tv_progress_complete).trim());
        assertFalse(r.isFinishing());
        assertEquals(1, server.getUsers().size());
    }

    @Test
    public void termsFromRegisterShowServerContent() {
        LaunchActivity launch = open(LaunchActivity.class);
        startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        click(login, R.id.btn_register);
        RegisterActivity register = follow(login, RegisterActivity.class);
        click(register, R.id.btn_regulamin);
        TermsActivity terms = follow(register, TermsActivity.class);
        WebView webView = (WebView) terms.findViewById(R.id.wv_terms);
        // The terms page is loaded with loadDataWithBaseURL once the server content arrives, so
        // the shadow's last such call is polled.
        waitFor("terms loaded", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Regulamin aplikacji</h3><p>1. Aplikacja służy klientom salonu"));
        assertTrue(html, html.contains("Konto można usunąć w każdej chwili, kontaktując się z salonem.</p>"));
    }

    // ---- password reminder ----

    @Test
    public void remindPasswordReturnsToLoginWithMessage() {
        LaunchActivity launch = open(LaunchActivity.class);
        startRequestedService();
        LoginActivity login = follow(launch, LoginActivity.class);
        click(login, R.id.btn_password_reminder);
        RemindPasswordActivity remind = follow(login, RemindPasswordActivity.class);
        type(remind, R.id.et_login, "demo@example.com");
        click(remind, R.id.btn_remind_password);
        // Finishing the reminder screen marks that the reset request succeeded.
        waitFor("reset sent", remind::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(remind).getResultCode());
        // As with registration, the result is delivered to LoginActivity by hand. The email comes
        // back into the login form and the password field is emptied.
        shadowOf(login).receiveResult(remind.getIntent(), Activity.RESULT_OK, shadowOf(remind).getResultIntent());
        idle();
        assertEquals("demo@example.com", text(login, R.id.et_email));
        assertEquals("", text(login, R.id.et_password));
        assertEquals(login.getString(R.string.prompt_password_reset_success), dialogMessage());
    }

    @Test
    public void remindPasswordRefusesBadAndUnknownLogin() {
        RemindPasswordActivity remind = open(RemindPasswordActivity.class);
        click(remind, R.id.btn_remind_password);
        // An empty login is refused before any request is made.
        assertError(remind, R.id.et_login, R.string.error_et_password_remind_email_field_required);

        type(remind, R.id.et_login, "jan@");
        click(remind, R.id.btn_remind_password);
        assertError(remind, R.id.et_login, R.string.error_et_password_remind_email_field_invalid);

        // An unknown address passes the local checks and is refused by the server, whose message
        // is shown while the screen stays open.
        type(remind, R.id.et_login, "nikt@example.com");
        click(remind, R.id.btn_remind_password);
        waitFor("server refusal", () -> text(remind, R.id.tv_progress_complete).length() > 0);
        assertEquals("Nie znaleziono użytkownika o podanym adresie e-mail.", text(remind, R.id.tv_progress_complete).trim());
        assertFalse(remind.isFinishing());
    }

    // ---- action bar ----

    @Test
    public void actionBarOpensSettingsAndMyCarsAndShowsTitle() {
        LoginActivity login = open(LoginActivity.class);
        // The login screen's layout has no action bar icons at all, so findViewById returns null.
        assertNull(login.findViewById(R.id.view_actionbar_settings));
        assertNull(login.findViewById(R.id.view_actionbar_my_vw));

        DashboardActivity dashboard = startLoggedIn();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.view_actionbar_settings).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.view_actionbar_my_vw).getVisibility());
        click(dashboard, R.id.view_actionbar_settings);
        follow(dashboard, SettingsActivity.class);
        click(dashboard, R.id.view_actionbar_my_vw);
        follow(dashboard, MyCarsActivity.class);

        // Opened on its own, the offer screen shows its own title, and pressing the available
        // offer button changes it.
        SaloonOfferActivity offer = open(SaloonOfferActivity.class);
        assertEquals(offer.getString(R.string.label_cars_activity), text(offer, R.id.tv_actionbar_title));
        click(offer, R.id.btn_available_offer);
        assertEquals(offer.getString(R.string.label_cars_available), text(offer, R.id.tv_actionbar_title));

        // These screens do contain the icons but hide them with GONE, unlike the login screen
        // where they are absent.
        for (Activity screen : new Activity[] {open(RegisterActivity.class), open(RemindPasswordActivity.class),
                open(TermsActivity.class)}) {
            assertEquals(View.GONE, screen.findViewById(R.id.view_actionbar_settings).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.view_actionbar_my_vw).getVisibility());
        }
    }

    // ---- helpers ----

    private void signIn(LoginActivity login, String email, String password) {
        // Both fields are overwritten before each press, so an empty string really clears a field
        // left from the previous attempt.
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_sign_in);
    }

    /**
     * Fills every field with valid values, using the same password in both password fields.
     * Callers overwrite single fields afterwards to make one check fail.
     */
    private void fillRegisterForm(RegisterActivity register, String email) {
        type(register, R.id.et_reg_firstname, "Jan");
        type(register, R.id.et_reg_lastname, "Nowak");
        type(register, R.id.et_reg_email, email);
        type(register, R.id.et_reg_password, "haslo123");
        type(register, R.id.et_reg_re_password, "haslo123");
        type(register, R.id.et_reg_phone, "600700800");
    }

    /** WorkerService has the server's locations (it asks for them when it starts). */
    private void waitForLocations() {
        // The stub server offers two locations, so a count of 2 means the whole list is cached.
        TinyDB tinydb = new TinyDB(app());
        waitFor("locations", () -> tinydb.getListObject("locations", Location.class).size() == 2);
    }

    /**
     * A missing error is compared as null, so an expected message against no error fails with both
     * values shown.
     */
    private void assertError(Activity activity, int id, int message) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        assertEquals(activity.getString(message), error == null ? null : error.toString());
    }


    private String dialogMessage() {
        // The latest dialog must be a support AlertDialog and still showing, otherwise the cast or
        // the assertion fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
