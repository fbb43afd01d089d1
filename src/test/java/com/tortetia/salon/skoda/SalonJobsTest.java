/*
 * Robolectric tests drive the salon screens against a test dealer API server held in `server`.
 * Builder helpers chain the screens: `salon`, then `carOffer`, then `offeredCar`, with `testDrive`
 * as a separate branch from `salon`. They set the user's location, log in, wait for the stored
 * locations and follow each started intent. The tests then click views and check the next started
 * intent, dialog texts, the progress overlay text, map markers and the bookings the server
 * recorded. Each `getNextStartedActivity` call removes one queued intent, so the helpers must read
 * intents in the order the app started them. Each check that depends on a server answer sits
 * behind `waitFor`.
 */
package com.tortetia.salon.skoda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.android.gms.maps.model.Marker;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.rey.material.widget.Spinner;
import com.tortetia.salon.skoda.adapters.SaloonCatalogBaseAdapter;
import com.tortetia.salon.skoda.api.model.SaloonCar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import dealerapi.DealerApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The salon menu, car offer, offered car, test drive, company offer and contact. */
public class SalonJobsTest extends AppTestBase {

    /**
     * `assertAsked` compares the requested permissions as ordered lists, so WRITE and READ must be
     * passed in the order the app asks for them.
     */
    private static final String CALL = android.Manifest.permission.CALL_PHONE;
    private static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * These are the hours offered for the Kraków salon tomorrow when nothing is booked. After a
     * 10:00 booking, `subList(1, 7)` expects 11:00 through 16:00.
     */
    private static final List<String> KRAKOW_HOURS =
            Arrays.asList("10:00", "11:00", "12:00", "13:00", "14:00", "15:00", "16:00");

    // ---- salon menu ----

    @Test
    public void salonMenuButtonsOpenTheirScreens() {
        // Each click starts one intent, and `assertOpens` removes it from the queue, so the ten
        // checks do not see each other's intents.
        SaloonActivity salon = salon();
        assertOpens(salon, R.id.tv_btn_offer, SaloonOfferActivity.class);
        assertOpens(salon, R.id.img_btn_offer, SaloonOfferActivity.class);
        assertOpens(salon, R.id.tv_btn_offer_firm, SaloonOfferFirmActivity.class);
        assertOpens(salon, R.id.img_btn_offer_firm, SaloonOfferFirmActivity.class);
        assertOpens(salon, R.id.tv_btn_test_drive, SaloonTestDriveActivity.class);
        assertOpens(salon, R.id.img_btn_test_drive, SaloonTestDriveActivity.class);
        // The promotion buttons must pass `idCategory` 1. The default of 0 makes a missing extra
        // fail the check.
        assertEquals(1, assertOpens(salon, R.id.tv_btn_promotion, PromotionsActivity.class).getIntExtra("idCategory", 0));
        assertEquals(1, assertOpens(salon, R.id.img_btn_promotion, PromotionsActivity.class).getIntExtra("idCategory", 0));
        assertOpens(salon, R.id.tv_btn_contact, SaloonContactActivity.class);
        assertOpens(salon, R.id.img_btn_contact, SaloonContactActivity.class);
    }

    @Test
    public void salonMenuOfflineOpensNothing() {
        SaloonActivity salon = salon();
        // A null active network makes the app see no connection. The button then starts nothing
        // and shows the settings prompt in a snackbar instead.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(salon, R.id.img_btn_test_drive);
        assertNull(shadowOf(salon).getNextStartedActivity());
        // The snackbar text is searched from the decor view, so it is found wherever the snackbar
        // was attached.
        TextView bar = salon.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(salon.getString(R.string.prompt_settings_message), bar.getText().toString());
    }

    // ---- car offer ----

    @Test
    public void carOfferListsCatalogAndAvailableCars() {
        // `carOffer` returns only after the catalog grid holds its 3 models.
        SaloonOfferActivity offer = carOffer();
        assertEquals(Arrays.asList("Model A", "Model B", "Model C"), gridNames(offer));
        click(offer, R.id.btn_available_offer);
        // The available cars come from a separate request, so the grid is read only once it holds
        // the 2 listed cars.
        waitFor("available cars", () -> gridNames(offer).size() == 2);
        assertEquals("Model A 1.0 95 KM Ambicja", gridNames(offer).get(0));
        assertEquals("Auta dostępne od ręki", title(offer));

        // Position 1 of the 2 available cars gives the second listing. The `true` default means
        // only an explicit `false` for `isCatalogOffer` passes.
        Intent next = tapCar(offer, 1);
        assertEquals(SaloonOfferCarActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isCatalogOffer", true));
        assertEquals("Model C 2.0 190 KM 4x4 Styl", next.<SaloonCar>getParcelableExtra("saloonCar").getName());

        // Going back to the catalog shows its 3 models without a wait. The `false` default makes
        // the catalog-offer check strict.
        click(offer, R.id.btn_catalog_offer);
        assertEquals(3, gridNames(offer).size());
        assertTrue(tapCar(offer, 0).getBooleanExtra("isCatalogOffer", false));
    }

    @Test
    public void availableCarsFailureFallsBackToCatalog() {
        // Making this path unavailable fails the available-cars request. The screen must keep the
        // catalog title, its 3 models and catalog intents.
        server.makeUnavailable("/api/salon/otomoto");
        SaloonOfferActivity offer = carOffer();
        click(offer, R.id.btn_available_offer);
        // Only the start of the overlay message is compared.
        waitFor("failure message", () -> message(offer).startsWith("Nie można załadować modeli."));
        assertEquals("Oferta modeli", title(offer));
        assertEquals(Arrays.asList("Model A", "Model B", "Model C"), gridNames(offer));
        assertTrue(tapCar(offer, 2).getBooleanExtra("isCatalogOffer", false));
    }

    // ---- offered car ----

    @Test
    public void offeredCarShowsItsTabsAndBooksTestDrive() throws Exception {
        SaloonOfferCarActivity car = offeredCar(false);
        assertEquals("Oferta modeli", title(car));
        // The gallery pager for the first catalog model holds 3 pages.
        assertEquals(3, ((ViewPager) car.findViewById(R.id.view_pager_car_gallery)).getAdapter().getCount());

        // CALL is granted up front, so the call button starts `ACTION_CALL` at once instead of
        // asking.
        shadowOf(app()).grantPermissions(CALL);
        click(car, R.id.btn_offer_model_car_description);
        WebView description = car.findViewById(R.id.wv_car_description);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Kompaktowy hatchback"));
        click(car, R.id.btn_offer_call);
        assertEquals("tel:0048122000201", started(car, Intent.ACTION_CALL).getDataString());
        click(car, R.id.btn_offer_email);
        // `chosen` unwraps the chooser and checks that the inner intent is `SENDTO`.
        Intent mail = chosen(car);
        assertEquals("mailto:salon.krakow@dealer.example", mail.getDataString());
        assertEquals("Zapytanie o ofertę Model A", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // prices: the storage permission is asked first; once the host grants it, the tab opens
        click(car, R.id.btn_offer_model_car_prices);
        // Without storage permission, the first click shows no price list and only asks for WRITE
        // then READ. After the grant, a second click shows the list.
        assertNull(car.findViewById(R.id.list_prices));
        assertAsked(car, WRITE, READ);
        shadowOf(app()).grantPermissions(WRITE, READ);
        click(car, R.id.btn_offer_model_car_prices);
        ListView prices = car.findViewById(R.id.list_prices);
        assertNotNull("prices tab shown", prices);
        assertEquals(2, prices.getCount());
        // Row 1 is built straight from the adapter with no recycled view, to read the file text of
        // the second price entry.
        TextView row = prices.getAdapter().getView(1, null, prices).findViewById(R.id.tv_car_price_file);
        assertEquals("http://dealer-api.example/img/wyposazenie-model-a.png", row.getText().toString());

        click(car, R.id.btn_offer_model_car_test_drive);
        // The location spinner preselects position 1, the Kraków salon that `salon()` gives the
        // user.
        assertEquals(1, ((Spinner) car.findViewById(R.id.spinner_location)).getSelectedItemPosition());
        pickTomorrow(car);
        // With no bookings yet, all seven Kraków hours are offered for tomorrow.
        assertEquals(KRAKOW_HOURS, pickHour(car, "11:00"));
        click(car, R.id.btn_test_drive_order);
        waitFor("booking confirmed", () -> message(car).equals(car.getString(R.string.prompt_test_drive_confirmation)));
        // The booking records car 1, location 2, and the `yyyy-MM-dd` day joined to the hour by
        // one space.
        assertTestDrive("1", "2", tomorrow("yyyy-MM-dd") + " 11:00");
        // After booking, the container still holds exactly one tab fragment.
        assertEquals(1, shownTabs(car));
    }

    @Test
    public void offeredCarShowsOneTabAtATimeAndAsksBeforeCalling() {
        // The screen is launched through a controller so the test can recreate it later.
        ActivityController<SaloonOfferCarActivity> controller =
                launch(SaloonOfferCarActivity.class, tapCar(carOffer(), 0));
        idle();
        click(controller.get(), R.id.btn_offer_model_car_description);
        click(controller.get(), R.id.btn_offer_model_car_gallery);
        // Switching from description to gallery must replace the tab rather than stack it, leaving
        // one fragment in the container.
        assertEquals(1, shownTabs(controller.get()));
        click(controller.get(), R.id.btn_offer_model_car_description);
        // After `recreate`, the restored description tab must be the only fragment in the
        // container and still show its web view.
        controller.recreate();
        idle();
        assertEquals(1, shownTabs(controller.get()));
        assertNotNull(controller.get().findViewById(R.id.wv_car_description));
        // CALL is not granted in this test, so the call button only asks for it.
        click(controller.get(), R.id.btn_offer_call);
        assertAsked(controller.get(), CALL);
    }

    @Test
    public void offeredCarTestDriveTabRefusesMissingDateAndHour() throws Exception {
        SaloonOfferCarActivity car = offeredCar(false);
        click(car, R.id.btn_offer_model_car_test_drive);
        click(car, R.id.btn_test_drive_order);
        // `dialogMessage` dismisses each dialog it reads, so the next check reads a newly shown
        // dialog.
        assertEquals("Proszę wybrać datę z kalendarza", dialogMessage());
        pickTomorrow(car);
        click(car, R.id.btn_test_drive_order);
        assertEquals("Proszę wybrać godzinę", dialogMessage());
        // Neither refused order reached the server.
        assertTrue(server.getBookings().isEmpty());

        // another day whose hours do not come: the first day's hours are not offered for it
        Calendar later = tomorrowCalendar();
        // This is the day after tomorrow, whose hours request is made to fail on the next line.
        later.add(Calendar.DATE, 1);
        // The failing path ends in the same `yyyy-MM-dd` date text that the calendar day yields.
        server.makeUnavailable("/api/testdrive/date/2/1/" + new SimpleDateFormat("yyyy-MM-dd").format(later.getTime()));
        tapDay(car, later);
        // Any non-empty overlay message counts as the failure notice here.
        waitFor("hours not given", () -> message(car).length() > 0);
        // The overlay's confirm button is pressed before the hours button is tried.
        click(car, R.id.btn_indicator_confirm);
        click(car, R.id.btn_test_drive_hour);
        // The hours list must refuse to open for this day instead of offering tomorrow's hours
        // from before.
        assertEquals("W tym dniu jazda próbna dla tego modelu jest niedostępna.", dialogMessage());
    }

    @Test
    public void availableCarButtonsMailTheListingAndCallTheSalon() {
        // `offeredCar(true)` opens the first of the two available cars.
        SaloonOfferCarActivity car = offeredCar(true);
        assertEquals("Auta dostępne od ręki", title(car));
        // For an available car, the prices button sends mail instead: the subject appends the car
        // name after a dash, and the text is the listing address followed by a newline.
        click(car, R.id.btn_offer_model_car_prices);
        Intent mail = chosen(car);
        assertEquals("mailto:salon.krakow@dealer.example", mail.getDataString());
        assertEquals("Zapytanie o ofertę - Model A 1.0 95 KM Ambicja", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://ogloszenia.example/oferta/nowy-model-a-101\n", mail.getStringExtra(Intent.EXTRA_TEXT));

        // For an available car, the test-drive button calls the salon. Without CALL it first only
        // asks.
        click(car, R.id.btn_offer_model_car_test_drive);
        assertAsked(car, CALL);
        shadowOf(app()).grantPermissions(CALL);
        click(car, R.id.btn_offer_model_car_test_drive);
        assertEquals("tel:0048122000201", started(car, Intent.ACTION_CALL).getDataString());
    }

    // ---- test drive ----

    @Test
    public void testDriveIsBookedForChosenCarDayAndHour() throws Exception {
        SaloonTestDriveActivity drive = testDrive();
        Spinner locations = drive.findViewById(R.id.spinner_location);
        Spinner cars = drive.findViewById(R.id.spinner_car);
        assertEquals(2, locations.getAdapter().getCount());
        // Two locations are offered, with the user's salon at position 1 preselected.
        assertEquals(1, locations.getSelectedItemPosition());
        assertEquals(3, cars.getAdapter().getCount());
        // Choosing car position 1 books the second catalog model, which appears as car id 2 in
        // `assertTestDrive`.
        cars.performItemClick(null, 1, 1);
        MaterialCalendarView calendar = drive.findViewById(R.id.calendarView);
        // The earliest selectable day is tomorrow, matching `tomorrowCalendar`.
        assertEquals(CalendarDay.from(tomorrowCalendar()), calendar.getMinimumDate());

        pickTomorrow(drive);
        assertEquals(KRAKOW_HOURS, pickHour(drive, "10:00"));
        // After a choice, the hour button shows its label with the chosen hour appended.
        assertEquals("Wybrana godzina:10:00", ((TextView) drive.findViewById(R.id.btn_test_drive_hour)).getText().toString());
        click(drive, R.id.btn_test_drive_order);
        waitFor("booking confirmed", () -> message(drive).equals(drive.getString(R.string.prompt_test_drive_confirmation)));
        assertTestDrive("2", "2", tomorrow("yyyy-MM-dd") + " 10:00");

        // Ordering the same slot again is refused by the server, and the booking count stays at 1.
        click(drive, R.id.btn_test_drive_order);
        waitFor("taken hour refused", () -> message(drive).startsWith("Ten termin jest już zajęty."));
        assertEquals(1, server.getBookings().size());

        // Picking tomorrow again reloads the hours without the booked 10:00, leaving 11:00 to
        // 16:00.
        pickTomorrow(drive);
        assertEquals(KRAKOW_HOURS.subList(1, KRAKOW_HOURS.size()), pickHour(drive, "11:00"));
    }

    @Test
    public void testDriveScreenBeforeTheUserAndItsListsArrive() throws Exception {
        // recreated before any answer: the lists come later all the same
        ActivityController<SaloonTestDriveActivity> early = launch(SaloonTestDriveActivity.class, new Intent(app(), SaloonTestDriveActivity.class));
        // The screen is recreated before any answer arrives, and the car list must still be filled
        // afterwards.
        early.recreate();
        waitFor("catalog cars", () -> ((Spinner) early.get().findViewById(R.id.spinner_car)).getAdapter() != null);
        early.pause().stop().destroy();

        // nobody logged in: an order is not sent without the user
        open(LaunchActivity.class);
        // No one logs in here. The launch screen and the service it requested run, and the wait
        // ends once the locations are stored in preferences.
        startRequestedService();
        waitFor("locations", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains("locations"));
        SaloonTestDriveActivity drive = open(SaloonTestDriveActivity.class);
        waitFor("catalog cars", () -> ((Spinner) drive.findViewById(R.id.spinner_car)).getAdapter() != null);
        pickTomorrow(drive);
        pickHour(drive, "10:00");
        click(drive, R.id.btn_test_drive_order);
        // Without a user, the order stops with the critical-error toast and sends no booking.
        assertEquals(drive.getString(R.string.prompt_critical_error), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getBookings().isEmpty());
    }

    @Test
    public void testDriveRefusesMissingDayOrHour() throws Exception {
        SaloonTestDriveActivity drive = testDrive();
        click(drive, R.id.btn_test_drive_order);
        assertEquals("Proszę wybrać datę z kalendarza", dialogMessage());
        click(drive, R.id.btn_test_drive_hour);
        // The hour button asks for a day first. Its message differs from the order button's by a
        // trailing period.
        assertEquals("Proszę wybrać datę z kalendarza.", dialogMessage());
        pickTomorrow(drive);
        click(drive, R.id.btn_test_drive_order);
        assertEquals("Proszę wybrać godzinę", dialogMessage());

        // another location drops the day and hour chosen for the first one
        pickHour(drive, "12:00");
        ((Spinner) drive.findViewById(R.id.spinner_location)).performItemClick(null, 0, 0);
        // Switching to location 0 drops the day and hour picked for the first location, so the
        // order asks for a day again.
        click(drive, R.id.btn_test_drive_order);
        assertEquals("Proszę wybrać datę z kalendarza", dialogMessage());
        assertTrue(server.getBookings().isEmpty());
    }

    // ---- company offer ----

    @Test
    public void companyOfferShowsTextAndConsultants() {
        SaloonActivity salon = salon();
        click(salon, R.id.tv_btn_offer_firm);
        SaloonOfferFirmActivity firm = follow(salon, SaloonOfferFirmActivity.class);
        ViewPager pager = firm.findViewById(R.id.view_pager_consultants);
        // The consultant pager gets its adapter only once the consultants have arrived.
        waitFor("consultants", () -> pager.getAdapter() != null);
        assertTrue(shadowOf((WebView) firm.findViewById(R.id.wv_offer_firm_info)).getLastLoadDataWithBaseURL().data.contains("Specjalne warunki dla firm"));
        assertEquals(1, pager.getAdapter().getCount());
        // `getChildAt(0)` is the laid-out view of the single consultant page, and its buttons are
        // clicked directly.
        View page = pager.getChildAt(0);
        assertEquals("Joanna Krawczyk", ((TextView) page.findViewById(R.id.tv_consultant)).getText().toString());

        shadowOf(app()).grantPermissions(CALL);
        page.findViewById(R.id.btn_consultant_call).performClick();
        // CALL was granted just before, so the consultant's number is dialled at once.
        assertEquals("tel:0048601100601", started(firm, Intent.ACTION_CALL).getDataString());
        page.findViewById(R.id.btn_consultant_email).performClick();
        Intent mail = chosen(firm);
        // The consultant's mail goes through a chooser holding a `SENDTO` intent.
        assertEquals("mailto:flota@dealer.example", mail.getDataString());
        assertEquals("Oferta dla firm", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ---- contact ----

    @Test
    public void contactShowsUserSalonOnMapAndNavigatesAndCalls() {
        SaloonActivity salon = salon();
        click(salon, R.id.tv_btn_contact);
        SaloonContactActivity contact = follow(salon, SaloonContactActivity.class);
        Spinner locations = contact.findViewById(R.id.spinner_location);
        assertEquals(2, locations.getAdapter().getCount());
        assertEquals(1, locations.getSelectedItemPosition());
        // The map shows one marker for the preselected salon, with its info window open and the
        // camera centred on it.
        assertMarker(contact, "Kraków, ul. Testowa 25", 50.0647, 19.9450);

        click(contact, R.id.btn_gps_navigation);
        // Navigation starts a `google.navigation` view intent for the salon's latitude and
        // longitude.
        assertEquals("google.navigation:q=50.0647,19.9450", started(contact, Intent.ACTION_VIEW).getDataString());
        click(contact, R.id.btn_saloon_call);
        // Calling without CALL only asks for it. After the grant, the same button dials the salon.
        assertAsked(contact, CALL);
        shadowOf(app()).grantPermissions(CALL);
        click(contact, R.id.btn_saloon_call);
        assertEquals("tel:0048122000201", started(contact, Intent.ACTION_CALL).getDataString());

        // Choosing location 0 moves the single marker and changes the number the call button
        // dials.
        locations.performItemClick(null, 0, 0);
        assertMarker(contact, "Warszawa, ul. Przykładowa 10", 52.2297, 21.0122);
        click(contact, R.id.btn_saloon_call);
        assertEquals("tel:0048221000101", started(contact, Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void contactBeforeTheLocationsArrive() {
        // WorkerService has not answered: no salon chosen yet
        ActivityController<SaloonContactActivity> controller = launch(SaloonContactActivity.class, new Intent(app(), SaloonContactActivity.class));
        // With no salon chosen yet, neither navigation nor calling starts anything, even with CALL
        // granted. `recreate` must also get through this state.
        shadowOf(app()).grantPermissions(CALL);
        click(controller.get(), R.id.btn_gps_navigation);
        click(controller.get(), R.id.btn_saloon_call);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.recreate();
    }

    @Test
    public void lateAnswerDoesNotReplaceTheTabShownAndCellsShowTheirOwnPicture() {
        // The catalog is chosen right after asking for available cars, before their answer
        // arrives.
        SaloonOfferActivity offer = carOffer();
        offer.findViewById(R.id.btn_available_offer).performClick();
        offer.findViewById(R.id.btn_catalog_offer).performClick();
        // The hidden progress overlay marks that the available-cars answer has come. The grid must
        // still show the catalog.
        waitFor("available cars answered", () -> offer.findViewById(R.id.indicator_content).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Model A", "Model B", "Model C"), gridNames(offer));
        assertTrue(tapCar(offer, 0).getBooleanExtra("isCatalogOffer", false));

        // a reused cell bound to a car without a picture drops the picture it showed
        GridView grid = offer.findViewById(R.id.grid_view_models);
        // A fresh cell for position 0 is built, and the next line gives its image view a picture.
        View cell = grid.getAdapter().getView(0, null, grid);
        ImageView picture = cell.findViewById(R.id.saloon_item_image);
        picture.setImageResource(R.drawable.logo_1200_600);
        ((SaloonCatalogBaseAdapter) grid.getAdapter()).updateModels(Collections.singletonList(
                new Gson().fromJson("{\"name\":\"Model X\",\"thumbnail\":\"\"}", SaloonCar.class)));
        // Passing the old cell as the recycled view makes the adapter rebind it to a model with an
        // empty thumbnail. The picture must then be cleared.
        grid.getAdapter().getView(0, cell, grid);
        assertNull(picture.getDrawable());
    }

    // ---- helpers ----

    /** The tab fragments shown in the offered car's container. */
    private int shownTabs(SaloonOfferCarActivity car) {
        // Fragments are counted only if their id is the tab container's, so other fragments in the
        // manager are ignored.
        int shown = 0;
        for (Fragment fragment : car.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.offer_model_car_fragment_container) {
                shown++;
            }
        }
        return shown;
    }

    /** The demo user's salon is Kraków (the second location), so choosing it is not the first row. */
    private SaloonActivity salon() {
        // The first server user gets location 2 before logging in, so the salon screens preselect
        // the second row.
        server.getUsers().get(0).idLocation = 2L;
        DashboardActivity dashboard = startLoggedIn();
        // The salon button is clicked only after the locations are stored in preferences.
        waitFor("locations", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains("locations"));
        click(dashboard, R.id.btn_saloon);
        return follow(dashboard, SaloonActivity.class);
    }

    private SaloonOfferActivity carOffer() {
        SaloonActivity salon = salon();
        click(salon, R.id.tv_btn_offer);
        SaloonOfferActivity offer = follow(salon, SaloonOfferActivity.class);
        // Returns once the grid holds all 3 catalog models.
        waitFor("catalog", () -> gridNames(offer).size() == 3);
        return offer;
    }

    private SaloonOfferCarActivity offeredCar(boolean available) {
        SaloonOfferActivity offer = carOffer();
        if (available) {
            click(offer, R.id.btn_available_offer);
            waitFor("available cars", () -> gridNames(offer).size() == 2);
        }
        Intent next = tapCar(offer, 0);
        // The tapped car must open the offered-car screen before that screen is launched with the
        // same intent.
        assertEquals(SaloonOfferCarActivity.class.getName(), next.getComponent().getClassName());
        return open(SaloonOfferCarActivity.class, next);
    }

    private SaloonTestDriveActivity testDrive() {
        SaloonActivity salon = salon();
        click(salon, R.id.tv_btn_test_drive);
        SaloonTestDriveActivity drive = follow(salon, SaloonTestDriveActivity.class);
        waitFor("catalog cars", () -> ((Spinner) drive.findViewById(R.id.spinner_car)).getAdapter() != null);
        return drive;
    }

    private Intent assertOpens(Activity from, int id, Class<?> cls) {
        click(from, id);
        // Removes the intent the click started and checks it targets the expected class. The
        // intent is returned so its extras can be checked.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The app asked the host for these permissions, and started nothing else. */
    private void assertAsked(Activity activity, String... permissions) {
        // Asking for permissions starts an activity with this action, which is removed first.
        // Nothing else may follow it, and the last request must hold exactly these permissions, in
        // order.
        started(activity, "android.content.pm.action.REQUEST_PERMISSIONS");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(permissions), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    private Intent started(Activity from, String action) {
        // Removes the next started intent. The failure message names the expected action.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(action + " started", next);
        assertEquals(action, next.getAction());
        return next;
    }

    /** The intent offered in the app chooser the activity started. */
    private Intent chosen(Activity from) {
        // The chooser carries the real intent in `EXTRA_INTENT`.
        Intent mail = started(from, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        return mail;
    }

    private List<String> gridNames(SaloonOfferActivity offer) {
        GridView grid = offer.findViewById(R.id.grid_view_models);
        List<String> names = new ArrayList<>();
        // The adapter null check in the loop condition yields an empty list before the adapter
        // exists, so wait conditions can call this early.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((SaloonCar) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private Intent tapCar(SaloonOfferActivity offer, int position) {
        GridView grid = offer.findViewById(R.id.grid_view_models);
        // The click passes a freshly built cell for the position, then the intent it started is
        // removed and returned.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Intent next = shadowOf(offer).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_actionbar_title)).getText().toString();
    }

    /** The text of the progress overlay. */
    private String message(Activity activity) {
        TextView text = activity.findViewById(R.id.tv_progress_complete);
        // Returns an empty string while the overlay text is hidden, so a condition such as
        // `length() > 0` holds only while a message is shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String dialogMessage() {
        // Reads the latest dialog's message and dismisses the dialog, so each call sees a newly
        // shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return text;
    }

    private Calendar tomorrowCalendar() {
        // Counts from the current moment, so `tomorrow("yyyy-MM-dd")` gives the same day the
        // calendar taps.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        return day;
    }

    private String tomorrow(String format) {
        return new SimpleDateFormat(format).format(tomorrowCalendar().getTime());
    }

    /** Taps tomorrow in the calendar, as the user does, and waits for the free hours. */
    private void pickTomorrow(Activity activity) throws Exception {
        tapDay(activity, tomorrowCalendar());
        // A hidden loading indicator marks that the hours for the tapped day have arrived.
        waitFor("free hours", () -> activity.findViewById(R.id.indicator_content).getVisibility() == View.GONE);
    }

    private void tapDay(Activity activity, Calendar date) throws Exception {
        MaterialCalendarView calendar = activity.findViewById(R.id.calendarView);
        CalendarDay day = CalendarDay.from(date);
        // The calendar is moved to the day's month and the main looper is run idle before the
        // day's view is searched.
        calendar.setCurrentDate(day);
        idle();
        View dayView = findDay(calendar, day);
        assertNotNull("day " + day + " shown", dayView);
        dayView.performClick();
    }

    private View findDay(View view, CalendarDay day) throws Exception {
        // Only an enabled, visible `DayView` can match, so a day outside the selectable range is
        // not found and the assertion in `tapDay` fails.
        if (view.getClass().getSimpleName().equals("DayView") && view.isEnabled() && view.getVisibility() == View.VISIBLE) {
            // The day view's date is read through reflection and compared with the wanted
            // `CalendarDay`.
            Method getDate = view.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            if (day.equals(getDate.invoke(view))) {
                return view;
            }
        }
        // A depth-first search that returns the first matching child view, or null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDay(((ViewGroup) view).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the hours list, picks the hour and returns the hours offered. */
    private List<String> pickHour(Activity activity, String hour) {
        click(activity, R.id.btn_test_drive_hour);
        // The hours appear as the list of the latest alert dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertNotNull("hours offered", list);
        List<String> hours = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            hours.add(list.getAdapter().getItem(i).toString());
        }
        // The hour is matched by its text, and the full list is returned so callers can check what
        // was offered.
        int position = hours.indexOf(hour);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        return hours;
    }

    private void assertTestDrive(String idCar, String idLocation, String bookingTime) {
        // Exactly one booking must exist. Its kind, user 1 and fields are compared as the strings
        // the server stored.
        assertEquals(1, server.getBookings().size());
        DealerApiServer.Booking booking = server.getBookings().get(0);
        assertEquals("testdrive", booking.kind);
        assertEquals(Long.valueOf(1), booking.idUser);
        assertEquals(idCar, booking.fields.get("idCar"));
        assertEquals(idLocation, booking.fields.get("idLocation"));
        assertEquals(bookingTime, booking.fields.get("bookingTime"));
    }

    private void assertMarker(SaloonContactActivity contact, String title, double latitude, double longitude) {
        SupportMapFragment map = (SupportMapFragment) contact.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map fragment must show exactly one marker for the salon.
        List<Marker> markers = map.getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals(title, markers.get(0).getTitle());
        assertEquals(latitude, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(longitude, markers.get(0).getPosition().longitude, 1e-9);
        // The marker's info window must be open, and the last camera move must target its latitude
        // at zoom 10.
        assertTrue(markers.get(0).isInfoWindowShown());
        assertEquals(latitude, map.getMap().getLastCameraUpdate().getTarget().latitude, 1e-9);
        assertEquals(10f, map.getMap().getLastCameraUpdate().getZoom(), 0f);
    }
}
