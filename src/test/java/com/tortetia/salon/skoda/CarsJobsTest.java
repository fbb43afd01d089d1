/*
 * Exercises the logged-in part of the app against the stub dealer server. It covers the dashboard
 * buttons and offline handling, profile editing and logout, the default car screen, the car list,
 * and adding or editing cars by VIN or by hand. Most tests begin with ready, which logs in and
 * waits until the service has cached the locations, and optionally the default car, in the default
 * SharedPreferences, since screens read those cached values. Server preconditions are set with
 * addError or by posting to the stub's own endpoints through serverPost before login. Results are
 * then checked through started activities, progress text, server state and the two preference
 * stores.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Spinner;
import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.service.WorkerService;
import com.tortetia.salon.skoda.utils.TinyDB;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import dealerapi.DealerApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard, profile and logout, my car, my cars, adding and editing cars. */
public class CarsJobsTest extends AppTestBase {

    /**
     * The VIN of a car the stub server knows but that is not on the account at start. Finding it
     * assigns it, taking the server's car count from 1 to 2.
     */
    private static final String MODEL_B_VIN = "XDLBB22F7RA000201";

    // ---- dashboard ----

    @Test
    public void dashboardModuleButtonsOpenTheirScreens() {
        DashboardActivity dashboard = startLoggedIn();
        // Each row pairs a button id with the screen it must open. All eight are clicked from the
        // same dashboard, one after another.
        Object[][] modules = {
                {R.id.btn_car, MySkodaActivity.class}, {R.id.btn_saloon, SaloonActivity.class},
                {R.id.btn_service, ServiceActivity.class}, {R.id.btn_accessories, AccessoriesActivity.class},
                {R.id.btn_financial, FinancialActivity.class}, {R.id.btn_used_cars, UsedCarsInfoActivity.class},
                {R.id.btn_assistance, AssistanceActivity.class}, {R.id.btn_entertainment, EntertainmentActivity.class}};
        for (Object[] module : modules) {
            click(dashboard, (Integer) module[0]);
            // asSubclass turns the stored Class into one bounded by Activity, as follow needs.
            follow(dashboard, ((Class<?>) module[1]).asSubclass(Activity.class));
        }
    }

    @Test
    public void offlineBannerFollowsNetworkEvents() {
        DashboardActivity dashboard = startLoggedIn();
        // Online at start, so no Snackbar is shown.
        assertNull(banner(dashboard));
        // Going offline with a broadcast shows the banner, and coming back online with a broadcast
        // removes it.
        network(false, true);
        assertEquals(app().getString(R.string.prompt_settings_message), banner(dashboard));
        network(true, true);
        assertNull(banner(dashboard));

        // No broadcast this time, yet a dashboard opened afterwards shows the banner, so the
        // network state is read when the screen opens, not only from the broadcast.
        network(false, false);
        DashboardActivity resumedOffline = open(DashboardActivity.class);
        assertEquals(app().getString(R.string.prompt_settings_message), banner(resumedOffline));
    }

    @Test
    public void offlineModulesShowNetworkMessage() {
        DashboardActivity dashboard = startLoggedIn();
        network(false, false);
        // These five modules need the network. Offline, a click starts no screen and shows the
        // banner instead, while the assistance module below still opens.
        int[] checked = {R.id.btn_service, R.id.btn_accessories, R.id.btn_financial, R.id.btn_used_cars, R.id.btn_entertainment};
        for (int id : checked) {
            click(dashboard, id);
            assertNull(shadowOf(dashboard).getNextStartedActivity());
            assertEquals(app().getString(R.string.prompt_settings_message), banner(dashboard));
        }
        click(dashboard, R.id.btn_assistance);
        assertEquals(AssistanceActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsOffShowsDialog() {
        // Notifications are turned off before login so the dialog appears as the dashboard opens.
        // Its positive button leads to the system settings screen.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        DashboardActivity dashboard = startLoggedIn();
        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.notification_message), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(dashboard).getNextStartedActivity().getAction());
    }

    // ---- profile and logout ----

    @Test
    public void profileUpdateReachesServerAndWorkerService() {
        // The profile screen needs the cached locations but not the default car.
        DashboardActivity dashboard = ready(false);
        SettingsActivity settings = openFromBar(dashboard, R.id.view_actionbar_settings, SettingsActivity.class);
        assertEquals("Jan", text(settings, R.id.et_firstname));
        assertEquals("demo@example.com", text(settings, R.id.et_email));
        assertEquals("600100200", text(settings, R.id.et_phone));
        Spinner locations = (Spinner) settings.findViewById(R.id.spinner_location);
        assertEquals(2, locations.getAdapter().getCount());
        assertEquals(0, locations.getSelectedItemPosition());

        type(settings, R.id.et_firstname, "Adam");
        type(settings, R.id.et_phone, "600999888");
        // Position 1 is the second location, stored on the server as idLocation 2.
        locations.setSelection(1);
        type(settings, R.id.et_old_password, "demo1234");
        type(settings, R.id.et_new_password, "nowe1234");
        type(settings, R.id.et_re_new_password, "nowe1234");
        click(settings, R.id.btn_settings_save);
        waitFor("profile saved", () -> "Zaktualizowano profil".equals(text(settings, R.id.tv_progress_complete)));

        DealerApiServer.User stored = server.getUsers().get(0);
        assertEquals("Adam", stored.firstName);
        assertEquals("600999888", stored.phone);
        assertEquals(Long.valueOf(2), stored.idLocation);
        assertEquals("nowe1234", stored.password);
        // After success the old password field is emptied, and the new password replaces the saved
        // login password.
        assertEquals("", text(settings, R.id.et_old_password));
        assertEquals("nowe1234", loginPrefs().getString("password", null));

        // Reopening from the settings screen's own bar shows the saved values, so the app's copy
        // of the user was updated as well.
        SettingsActivity again = openFromBar(settings, R.id.view_actionbar_settings, SettingsActivity.class);
        assertEquals("Adam", text(again, R.id.et_firstname));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_location)).getSelectedItemPosition());
    }

    @Test
    public void profileUpdateRefusals() {
        DashboardActivity dashboard = ready(false);
        SettingsActivity settings = openFromBar(dashboard, R.id.view_actionbar_settings, SettingsActivity.class);

        // Only the repeat field is filled, so the new password counts as started. The old and new
        // password fields are then both required, besides the emptied email.
        type(settings, R.id.et_email, "");
        type(settings, R.id.et_re_new_password, "abc");
        click(settings, R.id.btn_settings_save);
        assertEquals(app().getString(R.string.error_settings_et_email_field_required), error(settings, R.id.et_email));
        assertEquals(app().getString(R.string.error_et_old_password_field_required), error(settings, R.id.et_old_password));
        assertEquals(app().getString(R.string.error_et_password_field_required), error(settings, R.id.et_new_password));

        // An address with no @ is invalid, a three-letter new password is too short, and the
        // emptied repeat field is now required.
        type(settings, R.id.et_email, "zly-adres");
        type(settings, R.id.et_old_password, "demo1234");
        type(settings, R.id.et_new_password, "abc");
        type(settings, R.id.et_re_new_password, "");
        click(settings, R.id.btn_settings_save);
        assertEquals(app().getString(R.string.error_et_email_field_invalid), error(settings, R.id.et_email));
        assertEquals(app().getString(R.string.error_et_password_field_to_short), error(settings, R.id.et_new_password));
        assertEquals(app().getString(R.string.error_et_repassword_field_required), error(settings, R.id.et_re_new_password));

        // Six letters pass the length check. The two passwords differ only in their last letter,
        // so only the repeat field is flagged.
        type(settings, R.id.et_email, "demo@example.com");
        type(settings, R.id.et_new_password, "abcdef");
        type(settings, R.id.et_re_new_password, "abcdeg");
        click(settings, R.id.btn_settings_save);
        assertNull(error(settings, R.id.et_email));
        assertNull(error(settings, R.id.et_new_password));
        assertEquals(app().getString(R.string.error_et_repassword_field_invalid), error(settings, R.id.et_re_new_password));
        // After the queued work runs the progress indicator is still hidden, so a locally refused
        // form sends nothing.
        idle();
        assertEquals(View.GONE, settings.findViewById(R.id.indicator_content).getVisibility());

        // the server refuses a wrong current password; what was typed stays
        type(settings, R.id.et_firstname, "Adam");
        type(settings, R.id.et_old_password, "zlehaslo");
        // The new password fields are cleared here, so only the profile change with the wrong
        // current password is sent. The server's copy keeps its original first name and password.
        type(settings, R.id.et_new_password, "");
        type(settings, R.id.et_re_new_password, "");
        click(settings, R.id.btn_settings_save);
        waitFor("server refusal shown", () -> text(settings, R.id.tv_progress_complete).contains("Podane hasło jest nieprawidłowe."));
        assertEquals("zlehaslo", text(settings, R.id.et_old_password));
        assertEquals("Jan", server.getUsers().get(0).firstName);
        assertEquals("demo1234", server.getUsers().get(0).password);

        // the server answers with a problem: the new password is not kept as the login's
        server.addError("/api/auth/update", "Profil jest chwilowo zablokowany.");
        type(settings, R.id.et_old_password, "demo1234");
        type(settings, R.id.et_new_password, "nowe1234");
        type(settings, R.id.et_re_new_password, "nowe1234");
        click(settings, R.id.btn_settings_save);
        waitFor("problem shown", () -> text(settings, R.id.tv_progress_complete).contains("Profil jest chwilowo zablokowany."));
        idle();
        // After the server reports the problem the saved login password stays the old one, and the
        // typed new password stays in its field.
        assertEquals("demo1234", loginPrefs().getString("password", null));
        assertEquals("nowe1234", text(settings, R.id.et_new_password));
    }

    @Test
    public void logoutClearsLoginAndStopsService() {
        // With the default car cached, every cached key exists before logout, so their removal is
        // really tested.
        DashboardActivity dashboard = ready(true);
        SettingsActivity settings = openFromBar(dashboard, R.id.view_actionbar_settings, SettingsActivity.class);
        // Logout is checked right after the click with no waiting, so its clearing work must
        // finish before the click returns.
        click(settings, R.id.btn_settings_logout);

        assertFalse(loginPrefs().contains("idUser"));
        assertFalse(loginPrefs().contains("password"));
        // The login keys are removed from the named preferences file and these cached keys from
        // the default preferences. The service is stopped and the settings screen finishes.
        for (String key : new String[] {"user", "cars", "defaultCar", "consultant"}) {
            assertFalse(key, cache().contains(key));
        }
        assertEquals(WorkerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    // ---- my car ----

    @Test
    public void myCarShowsDefaultCarAndConsultant() {
        DashboardActivity dashboard = ready(true);
        click(dashboard, R.id.btn_car);
        MySkodaActivity myCar = follow(dashboard, MySkodaActivity.class);
        assertEquals("Model A", text(myCar, R.id.tv_model_value));
        assertEquals("XDLAA11E5PA000100", text(myCar, R.id.tv_vin_value));
        assertEquals("2021", text(myCar, R.id.tv_register_date_value));
        assertEquals("2027-06-15", text(myCar, R.id.tv_inspection_date_value));
        assertEquals("2027-03-01", text(myCar, R.id.tv_insurance_date_value));
        // The consultant label is compared as the screen builds it, separator included.
        assertEquals("Anna Nowak - ", text(myCar, R.id.tv_consultant_value));
        assertEquals("601100101", text(myCar, R.id.tv_consultant_phone));

        // Without the CALL_PHONE permission the call button starts nothing. Once it is granted,
        // the call intent dials the stored phone with 0048 in front.
        click(myCar, R.id.btn_consultant_call);
        assertNull(shadowOf(myCar).getNextStartedActivity());
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(myCar, R.id.btn_consultant_call);
        Intent call = shadowOf(myCar).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0048601100101", call.getDataString());

        click(myCar, R.id.btn_consultant_email);
        Intent email = shadowOf(myCar).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The email intent carries the consultant's address as its only recipient.
        assertArrayEquals(new String[] {"anna.nowak@dealer.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void myCarWithoutCarLeadsToNewCar() throws Exception {
        // The seeded car is removed on the server before login, so the account has no car and
        // there is no default car to wait for.
        serverPost("/api/settings/car/delete", "idUser=1&idCar=1");
        DashboardActivity dashboard = ready(false);
        click(dashboard, R.id.btn_car);
        MySkodaActivity myCar = follow(dashboard, MySkodaActivity.class);
        // With no car the details are hidden, and the dialog's positive button leads to the new
        // car screen.
        assertEquals(View.GONE, myCar.findViewById(R.id.tv_model_value).getVisibility());
        AlertDialog dialog = latestDialog();
        assertEquals(app().getString(R.string.prompt_modal_message), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        follow(myCar, NewCarActivity.class);
    }

    // ---- my cars ----

    @Test
    public void myCarsSetDefaultDeleteAndEdit() throws Exception {
        // The second car is attached to the account with id 1 through the stub's check endpoint
        // before login, so the list starts with two cars.
        serverPost("/api/check/" + MODEL_B_VIN + "/1", "");
        DashboardActivity dashboard = ready(true);
        MyCarsActivity myCars = openFromBar(dashboard, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        // Only the current default car has its default button disabled.
        assertFalse(row(myCars, "Model A").findViewById(R.id.btn_car_default).isEnabled());
        assertTrue(row(myCars, "Model B").findViewById(R.id.btn_car_default).isEnabled());

        row(myCars, "Model B").findViewById(R.id.btn_car_default).performClick();
        // Changing the default is awaited in three places: the server's idDefaultCar, the
        // re-marked list, and the service's cached default car.
        waitFor("default saved", () -> Long.valueOf(2).equals(server.getUsers().get(0).idDefaultCar));
        waitFor("list re-marked", () -> !row(myCars, "Model B").findViewById(R.id.btn_car_default).isEnabled());
        assertTrue(row(myCars, "Model A").findViewById(R.id.btn_car_default).isEnabled());
        waitFor("WorkerService default car", () -> defaultCarId() == 2L);

        row(myCars, "Model A").findViewById(R.id.btn_car_delete).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Proszę potwierdzić usunięcie: Model A", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing the car that is no longer the default leaves the other car as the default in
        // the list.
        waitFor("car deleted", () -> "Samochód został usunięty".equals(text(myCars, R.id.tv_progress_complete)));
        assertEquals(1, server.getCars().size());
        ListView list = (ListView) myCars.findViewById(R.id.list_cars);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(row(myCars, "Model B").findViewById(R.id.btn_car_default).isEnabled());

        // Tapping a row opens the editor with the car as the "car" extra and the manual form
        // filled from it.
        shadowOf(list).performItemClick(0);
        NewCarActivity edit = follow(myCars, NewCarActivity.class);
        assertEquals("Model B", ((Car) edit.getIntent().getParcelableExtra("car")).getName());
        assertEquals(MODEL_B_VIN, fieldOfForm(edit, R.id.et_vin));
        assertEquals("Model B", fieldOfForm(edit, R.id.et_name));
    }

    @Test
    public void deletingTheDefaultCarLeavesNoDefault() {
        DashboardActivity dashboard = ready(true);
        MyCarsActivity myCars = openFromBar(dashboard, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        // Here the only car, which is also the default, is removed. The empty message replaces the
        // list, and neither the server nor the cache keeps a default car.
        row(myCars, "Model A").findViewById(R.id.btn_car_delete).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("car deleted", () -> "Samochód został usunięty".equals(text(myCars, R.id.tv_progress_complete)));
        assertEquals(View.VISIBLE, myCars.findViewById(R.id.cars_message_container).getVisibility());
        assertEquals(View.GONE, myCars.findViewById(R.id.list_cars).getVisibility());
        assertNull(server.getUsers().get(0).idDefaultCar);
        assertFalse(cache().contains("defaultCar"));
    }

    // ---- add car by VIN ----

    @Test
    public void knownVinAssignsCar() {
        DashboardActivity dashboard = ready(true);
        NewCarActivity newCar = openNewCar(dashboard);
        // A lower-case VIN still finds the car, and the VIN stored on the server is upper-case.
        findByVin(newCar, MODEL_B_VIN.toLowerCase());
        waitFor("car assigned", () -> "Samochód: Model B\nzostał przypisany do konta.".equals(text(newCar, R.id.tv_progress_complete)));
        assertEquals(2, server.getCars().size());
        assertEquals(MODEL_B_VIN, server.getCars().get(1).VIN);

        MyCarsActivity myCars = openFromBar(newCar, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        assertEquals(2, ((ListView) myCars.findViewById(R.id.list_cars)).getAdapter().getCount());
        row(myCars, "Model B");
        // After a successful assignment, confirming the progress message closes the screen.
        click(newCar, R.id.btn_indicator_confirm);
        assertTrue(newCar.isFinishing());
    }

    @Test
    public void vinLookupRefusals() {
        DashboardActivity dashboard = ready(true);
        NewCarActivity newCar = openNewCar(dashboard);
        // An empty VIN is refused locally, before any lookup.
        click(newCar, R.id.btn_vin_find);
        assertEquals(app().getString(R.string.error_et_new_car_vin_field_required), error(newCar, R.id.et_vin));

        findByVin(newCar, "XDLZZ99Z0ZA000999");
        waitFor("not found", () -> text(newCar, R.id.tv_progress_complete).startsWith("Nie znaleziono samochodu"));
        // For an unknown VIN, confirming keeps the screen open and swaps the VIN form for the
        // manual form. The typed VIN carries over, and one fragment remains.
        click(newCar, R.id.btn_indicator_confirm);
        assertFalse(newCar.isFinishing());
        assertEquals("XDLZZ99Z0ZA000999", fieldOfForm(newCar, R.id.et_vin));
        // the manual form takes the place of the VIN form
        assertEquals(1, newCar.getSupportFragmentManager().getFragments().size());

        NewCarActivity again = openNewCar(dashboard);
        // A VIN already on the account is refused, and confirming closes the screen without adding
        // a car.
        findByVin(again, "XDLAA11E5PA000100");
        waitFor("already added", () -> text(again, R.id.tv_progress_complete).contains("Już dodałeś to auto."));
        click(again, R.id.btn_indicator_confirm);
        assertTrue(again.isFinishing());
        assertEquals(1, server.getCars().size());
    }

    // ---- add / edit car by hand ----

    @Test
    public void addCarByHandBecomesDefault() throws Exception {
        // The account starts with no car, so the car added by hand must become the default on the
        // server.
        serverPost("/api/settings/car/delete", "idUser=1&idCar=1");
        DashboardActivity dashboard = ready(false);
        NewCarActivity newCar = openNewCar(dashboard);
        findByVin(newCar, "XDLZZ99Z0ZA000999");
        waitFor("not found", () -> text(newCar, R.id.tv_progress_complete).startsWith("Nie znaleziono samochodu"));
        click(newCar, R.id.btn_indicator_confirm);

        View form = form(newCar);
        ((EditText) form.findViewById(R.id.et_name)).setText("Model D");
        ((EditText) form.findViewById(R.id.et_year)).setText("2020");
        ((EditText) form.findViewById(R.id.et_engine)).setText("1.0 benzyna 110 KM");
        // DatePickerDialog months are zero-based: (2027, 2, 5) is written as 2027-03-05 and (2028,
        // 10, 20) as 2028-11-20.
        pickDate(form, R.id.et_insurance_date, 2027, 2, 5);
        pickDate(form, R.id.et_inspection_date, 2028, 10, 20);
        assertEquals("2027-03-05", fieldOfForm(newCar, R.id.et_insurance_date));
        form.findViewById(R.id.btn_save_car).performClick();
        waitFor("car saved", () -> "Dane samochodu\nzostały zapisane".equals(text(newCar, R.id.tv_progress_complete)));

        DealerApiServer.Car stored = server.getCars().get(0);
        assertEquals("Model D", stored.name);
        assertEquals("XDLZZ99Z0ZA000999", stored.VIN);
        assertEquals("2027-03-05", stored.ocDate);
        assertEquals("2028-11-20", stored.inspectionDate);
        waitFor("new car is default", () -> stored.idUserCar.equals(server.getUsers().get(0).idDefaultCar));

        MyCarsActivity myCars = openFromBar(newCar, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        assertFalse(row(myCars, "Model D").findViewById(R.id.btn_car_default).isEnabled());
    }

    @Test
    public void editCarByHandUpdatesDefaultCar() {
        DashboardActivity dashboard = ready(true);
        MyCarsActivity myCars = openFromBar(dashboard, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        // Position 0 is the seeded car, which is the default car.
        shadowOf((ListView) myCars.findViewById(R.id.list_cars)).performItemClick(0);
        NewCarActivity edit = follow(myCars, NewCarActivity.class);
        View form = form(edit);
        assertEquals("Model A", fieldOfForm(edit, R.id.et_name));
        ((EditText) form.findViewById(R.id.et_name)).setText("Model A Kombi");
        ((EditText) form.findViewById(R.id.et_engine)).setText("2.0 diesel 150 KM");
        form.findViewById(R.id.btn_save_car).performClick();
        waitFor("car updated", () -> "Dane samochodu\nzostały zaktualizowane".equals(text(edit, R.id.tv_progress_complete)));
        assertEquals("Model A Kombi", server.getCars().get(0).name);
        assertEquals("2.0 diesel 150 KM", server.getCars().get(0).engine);
        assertEquals(1, server.getCars().size());

        MyCarsActivity list = openFromBar(edit, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        row(list, "Model A Kombi");
        // The car screen shows the new name, so the cached default car was replaced after the
        // edit.
        click(dashboard, R.id.btn_car);
        MySkodaActivity myCar = follow(dashboard, MySkodaActivity.class);
        assertEquals("Model A Kombi", text(myCar, R.id.tv_model_value));
    }

    @Test
    public void carFormFieldErrors() {
        DashboardActivity dashboard = ready(true);
        MyCarsActivity myCars = openFromBar(dashboard, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        shadowOf((ListView) myCars.findViewById(R.id.list_cars)).performItemClick(0);
        NewCarActivity edit = follow(myCars, NewCarActivity.class);
        View form = form(edit);
        // The arrays are parallel: fields[i] must show errors[i] once all fields are emptied.
        int[] fields = {R.id.et_name, R.id.et_year, R.id.et_engine, R.id.et_vin, R.id.et_insurance_date, R.id.et_inspection_date};
        int[] errors = {R.string.error_et_new_car_name_field_required, R.string.error_et_new_car_yer_field_required,
                R.string.error_et_new_car_engine_field_required, R.string.error_et_new_car_vin_field_required,
                R.string.error_et_new_car_insurance_date_field_required, R.string.error_et_new_car_inspection_date_required};
        for (int field : fields) {
            ((EditText) form.findViewById(field)).setText("");
        }
        form.findViewById(R.id.btn_save_car).performClick();
        idle();
        for (int i = 0; i < fields.length; i++) {
            CharSequence error = ((EditText) form.findViewById(fields[i])).getError();
            assertEquals(app().getString(errors[i]), error == null ? null : error.toString());
        }
        // With field errors the progress indicator stays hidden, and the server's car keeps its
        // name.
        assertEquals(View.GONE, edit.findViewById(R.id.indicator_content).getVisibility());
        assertEquals("Model A", server.getCars().get(0).name);

        // the server answers the update with a problem: it is shown, and the app keeps the old car
        server.addError("/api/settings/car/update", "Nie można zapisać zmian.");
        ((EditText) form.findViewById(R.id.et_name)).setText("Model A Kombi");
        ((EditText) form.findViewById(R.id.et_year)).setText("2021");
        ((EditText) form.findViewById(R.id.et_engine)).setText("1.5");
        ((EditText) form.findViewById(R.id.et_vin)).setText("XDLAA11E5PA000100");
        pickDate(form, R.id.et_insurance_date, 2027, 2, 5);
        pickDate(form, R.id.et_inspection_date, 2028, 10, 20);
        form.findViewById(R.id.btn_save_car).performClick();
        waitFor("problem shown", () -> text(edit, R.id.tv_progress_complete).length() > 0);
        assertEquals("Nie można zapisać zmian.", text(edit, R.id.tv_progress_complete));
        // After the server reports a problem, the cached car list still holds the old name.
        assertEquals("Model A", ((Car) new TinyDB(app()).getListObject("cars", Car.class).get(0)).getName());
    }

    @Test
    public void profileScreenBeforeTheUserArrives() {
        // WorkerService has not answered yet: no user, no locations
        ActivityController<SettingsActivity> controller = launch(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        SettingsActivity settings = controller.get();
        // With no cached user the email field is empty, so saving reports it as required.
        click(settings, R.id.btn_settings_save);
        assertEquals(app().getString(R.string.error_settings_et_email_field_required), error(settings, R.id.et_email));

        // After recreation the location spinner has no adapter, since no locations were cached.
        controller.recreate();
        assertNull(((Spinner) controller.get().findViewById(R.id.spinner_location)).getAdapter());
    }

    // ---- helpers ----

    /** Logged in, with the locations (and the default car) WorkerService fetches in the background. */
    private DashboardActivity ready(boolean withDefaultCar) {
        DashboardActivity dashboard = startLoggedIn();
        // The default car is awaited only when asked for, because an account with no car never
        // caches one.
        waitFor("locations and default car cached",
                () -> cache().contains("locations") && (!withDefaultCar || cache().contains("defaultCar")));
        return dashboard;
    }

    private <T extends Activity> T openFromBar(Activity from, int icon, Class<T> cls) {
        // Clicks an action bar icon on the given screen and returns the screen it started.
        click(from, icon);
        return follow(from, cls);
    }

    private NewCarActivity openNewCar(DashboardActivity dashboard) {
        // The add button on the car list is the way into the new car screen.
        MyCarsActivity myCars = openFromBar(dashboard, R.id.view_actionbar_my_vw, MyCarsActivity.class);
        click(myCars, R.id.btn_add_new_car);
        return follow(myCars, NewCarActivity.class);
    }

    /** Types the VIN the way the user does (the field has focus: the host's part) and presses find. */
    private void findByVin(NewCarActivity activity, String vin) {
        EditText field = (EditText) activity.findViewById(R.id.et_vin);
        // The focus is set on the shadow before the text so the activity sees the field as
        // focused, as it would during real typing.
        shadowOf(activity).setCurrentFocus(field);
        field.setText(vin);
        click(activity, R.id.btn_vin_find);
    }

    /** The view of the top fragment of NewCarActivity (the manual form once it is added). */
    private View form(NewCarActivity activity) {
        // The fragment in the car container is read, so the VIN form before any swap and the
        // manual form after it.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.settings_car_fragment_container);
        return fragment.getView();
    }

    private String fieldOfForm(NewCarActivity activity, int id) {
        return ((TextView) form(activity).findViewById(id)).getText().toString();
    }

    private void pickDate(View form, int field, int year, int month, int day) {
        // The field opens the picker when clicked. The date is set on the latest dialog and
        // confirmed, with idle() letting the field update.
        form.findViewById(field).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private View row(MyCarsActivity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.list_cars);
        // populateItems creates the rows so they can be searched by text. A missing row fails with
        // its name.
        shadowOf(list).populateItems();
        View row = shadowOf(list).findItemContainingText(name);
        if (row == null) {
            throw new AssertionError("no row " + name);
        }
        return row;
    }

    private long defaultCarId() {
        Car car = (Car) new TinyDB(app()).getObject("defaultCar", Car.class);
        // Returns 0 when no default car is cached, which never equals a real car id in the checks.
        return car == null ? 0L : car.getIdUserCar();
    }

    /** Sets the device's network; with broadcast, the system's connectivity broadcast follows. */
    private void network(boolean online, boolean broadcast) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Always reports a Wi-Fi network and only switches its connected and disconnected states.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (broadcast) {
            Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            // EXTRA_NO_CONNECTIVITY is set to the opposite of online, as in a system broadcast.
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online);
            app().sendBroadcast(intent);
        }
        // lets the banner's animations run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The text of the Snackbar shown in the activity, or null. */
    private String banner(Activity activity) {
        // Looks up the design library's Snackbar text view in the whole window. It is null when no
        // Snackbar is shown.
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private AlertDialog latestDialog() {
        // The latest dialog must be a support AlertDialog and still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }



    private SharedPreferences loginPrefs() {
        // The named preferences file holds the login: login, password and idUser.
        return app().getSharedPreferences(app().getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    private SharedPreferences cache() {
        // The default preferences hold the service's cache: user, cars, defaultCar, consultant and
        // locations.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** A precondition set on the stub server through its own API. */
    private void serverPost(String path, String form) throws Exception {
        // Posts a form-encoded body to the stub server's own endpoint. Anything other than 200
        // fails the test before the app is started.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://dealer-api.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
