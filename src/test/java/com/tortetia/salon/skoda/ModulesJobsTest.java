/*
 * Robolectric tests that drive the dealer app's module screens the way a user would, then check
 * what those screens show and what the in-test DealerApiServer records. Most tests start from
 * startReady(), click through to a screen and pick up each newly started activity. They then wait
 * for content that arrives asynchronously: WebView data, adapter counts, consultant pager size or
 * the progress message. Bookings are read from the shared server field, and stored values from
 * TinyDB on app(). The memo tests rely on pairs() to group the 36 board positions by key, so they
 * can tap matching or mismatching cards whatever the layout.
 */
package com.tortetia.salon.skoda;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tortetia.salon.skoda.api.model.Car;
import com.tortetia.salon.skoda.api.model.GameItem;
import com.tortetia.salon.skoda.api.model.Location;
import com.tortetia.salon.skoda.api.model.User;
import com.tortetia.salon.skoda.utils.TinyDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dealerapi.DealerApiServer;
import fr.castorflex.android.flipimageview.library.FlipImageView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Promotions, service, accessories, financing, used cars, assistance, entertainment, memo. */
public class ModulesJobsTest extends AppTestBase {

    // ---- one test a job ----

    @Test
    public void promotionsListedShownAndInterestSent() {
        // startReady returns only once locations and the default car are stored, so every screen
        // opened afterwards already finds both in TinyDB.
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_saloon);
        SaloonActivity saloon = follow(dashboard, SaloonActivity.class);
        click(saloon, R.id.tv_btn_promotion);
        PromotionsActivity list = follow(saloon, PromotionsActivity.class);
        // The list fills asynchronously, so its adapter count is polled; the test expects two
        // promotions in category 1.
        waitFor("category 1 listed", () -> count(list, R.id.list_promotions) == 2);
        // Position 0 is the first promotion, which later shows up as idPromotion "1" in the
        // booking.
        tapItem(list, R.id.list_promotions, 0);
        PromotionActivity detail = follow(list, PromotionActivity.class);
        assertEquals("Model A z rabatem 8 000 zł", text(detail, R.id.tv_title));
        assertTrue(page(detail, R.id.wv_description).contains("tańszy o 8 000 zł"));
        click(detail, R.id.btn_interested);
        // message() reads tv_progress_complete, so this thank-you text appearing there marks the
        // end of the interest request.
        waitFor("thanks", () -> "Dziękujemy za zainteresowanie promocją".equals(message(detail)));
        // lastBooking also asserts that the newest booking is of kind "promotion", so a booking of
        // any other kind fails here.
        DealerApiServer.Booking booking = lastBooking("promotion");
        assertEquals(Long.valueOf(1), booking.idUser);
        assertEquals("1", booking.fields.get("idPromotion"));
    }

    @Test
    public void serviceInfoPromotionsVisitAndCall() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_service);
        ServiceActivity service = follow(dashboard, ServiceActivity.class);
        // Two consultant pages are the sign that the service info has loaded, so the WebView text
        // can be checked on the next line.
        waitFor("service info", () -> consultants(service) == 2);
        assertTrue(page(service, R.id.wv_service_info).contains("Serwis"));

        click(service, R.id.btn_service_promotions);
        PromotionsActivity list = follow(service, PromotionsActivity.class);
        // The same PromotionsActivity is reused here; opened from service it lists one promotion,
        // labelled category 2.
        waitFor("category 2 listed", () -> count(list, R.id.list_promotions) == 1);

        click(service, R.id.btn_service_visit);
        // The visit button asks for confirmation first; confirmDialog presses the dialog's
        // positive button and idles so the request starts.
        confirmDialog();
        waitFor("visit booked", () -> service.getString(R.string.service_booking_message).equals(message(service)));
        // The visit booking carries location id "1" from the locations stored during startReady.
        assertEquals("1", lastBooking("service").fields.get("idLocation"));

        // The permission is granted before the click so the call intent is started directly;
        // assistanceCallsAndShowsGuarantee covers the path without it.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(service, R.id.btn_service_contact);
        assertCall(service, "tel:0048221000102");
    }

    @Test
    public void accessoriesInfoPromotionsAndOrder() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_accessories);
        AccessoriesActivity accessories = follow(dashboard, AccessoriesActivity.class);
        // Accessories has one consultant page, unlike service with two, and its count again marks
        // the info as loaded.
        waitFor("accessories info", () -> consultants(accessories) == 1);
        assertTrue(page(accessories, R.id.wv_accessories).contains("Akcesoria"));

        click(accessories, R.id.btn_accessories_promotions);
        PromotionsActivity list = follow(accessories, PromotionsActivity.class);
        waitFor("category 3 listed", () -> count(list, R.id.list_promotions) == 1);

        click(accessories, R.id.btn_accessories_order);
        // Only that the order screen starts is checked here; its form is covered by the next
        // tests.
        follow(accessories, AccessoriesOrderActivity.class);
    }

    @Test
    public void accessoriesOrderPrefilledSentAndClosed() {
        AccessoriesOrderActivity order = openOrder();
        // The four car fields are already filled when the screen opens; the test types only the
        // description.
        assertEquals("Model A", text(order, R.id.et_order_model));
        assertEquals("XDLAA11E5PA000100", text(order, R.id.et_order_vin));
        assertEquals("2021", text(order, R.id.et_order_year));
        assertEquals("1.5 benzyna 150 KM", text(order, R.id.et_order_engine));
        type(order, R.id.et_order_description, "Dywaniki gumowe");
        click(order, R.id.btn_order_save);
        // The confirmation prompt in the progress text means the order request has completed.
        waitFor("order confirmed", () -> order.getString(R.string.prompt_order_confirm).equals(message(order)));
        DealerApiServer.Booking booking = lastBooking("accessories");
        // VIN, description and location id "1" must all reach the server in the accessories
        // booking.
        assertEquals("XDLAA11E5PA000100", booking.fields.get("VIN"));
        assertEquals("Dywaniki gumowe", booking.fields.get("description"));
        assertEquals("1", booking.fields.get("idLocation"));
        click(order, R.id.btn_indicator_confirm);
        // After a successful order, pressing the indicator's confirm button finishes the form;
        // after a server error it stays open, as accessoriesOrderRefusesEmptyFields shows.
        assertTrue(order.isFinishing());
    }

    @Test
    public void financingInfoInsuranceProductsAndCalculator() {
        FinancialActivity financial = openFinancial();
        assertTrue(page(financial, R.id.wv_financial_info).contains("Finansowanie"));

        click(financial, R.id.btn_financial_booking);
        // Like the service visit, the insurance request needs the dialog confirmed before anything
        // is sent.
        confirmDialog();
        waitFor("insurance request sent", () -> financial.getString(R.string.prompt_financial_contact).equals(message(financial)));
        // The finance booking is tied to user id 1.
        assertEquals(Long.valueOf(1), lastBooking("finance").idUser);

        click(financial, R.id.btn_financial_prod);
        follow(financial, FinancialProductsActivity.class);

        click(financial, R.id.btn_easy_drive);
        // The calculator button opens an ACTION_VIEW intent; only the URI path is checked, so the
        // host is not pinned by this test.
        Intent page = shadowOf(financial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("/finansowanie/kalkulator", page.getData().getPath());
    }

    @Test
    public void financialProductsListedAndShown() {
        FinancialActivity financial = openFinancial();
        click(financial, R.id.btn_financial_prod);
        FinancialProductsActivity products = follow(financial, FinancialProductsActivity.class);
        // Three financial products are expected; the tapped position 1 is the one titled
        // "Leasing".
        waitFor("products listed", () -> count(products, R.id.list_financial_products) == 3);
        tapItem(products, R.id.list_financial_products, 1);
        FinancialProductActivity product = follow(products, FinancialProductActivity.class);
        assertEquals("Leasing", text(product, R.id.tv_title));
        assertTrue(page(product, R.id.wv_description).contains("Leasing operacyjny"));
    }

    @Test
    public void usedCarsInfoGridOfferAndRepurchase() {
        UsedCarsInfoActivity info = openUsedCars();
        waitFor("used cars info", () -> consultants(info) == 2);
        assertTrue(page(info, R.id.wv_used_cars_info).contains("Samochody używane"));

        click(info, R.id.btn_used_cars_offer);
        UsedCarsActivity grid = follow(info, UsedCarsActivity.class);
        // The used-car grid is polled until its adapter holds two cars.
        waitFor("used cars grid", () -> count(grid, R.id.grid_view_models) == 2);
        tapItem(grid, R.id.grid_view_models, 1);
        SaloonOfferCarActivity offer = follow(grid, SaloonOfferCarActivity.class);
        // The grid reuses SaloonOfferCarActivity, and the test expects the used-car title and the
        // request label on the price button instead of the new-car ones.
        assertEquals(offer.getString(R.string.label_cars_used), text(offer, R.id.tv_actionbar_title));
        assertEquals(offer.getString(R.string.btn_offer_model_car_request), text(offer, R.id.btn_offer_model_car_prices));

        // The info activity is still alive after starting the grid, so its repurchase button can
        // be clicked without going back.
        click(info, R.id.btn_used_cars_repurchase);
        follow(info, RepurchaseActivity.class);
    }

    @Test
    public void repurchaseInfoPrefilledSentClearedAndCall() {
        RepurchaseActivity repurchase = openRepurchase();
        // Here the WebView text itself is polled, since this screen has no consultant pager to
        // wait on.
        waitFor("repurchase info", () -> page(repurchase, R.id.wv_repurchase_info).contains("Odkup samochodu"));
        // Model, year and engine start prefilled.
        assertEquals("Model A", text(repurchase, R.id.et_repurchase_model));
        assertEquals("2021", text(repurchase, R.id.et_repurchase_year));
        assertEquals("1.5 benzyna 150 KM", text(repurchase, R.id.et_repurchase_engine));
        click(repurchase, R.id.btn_repurchase_send);
        waitFor("repurchase confirmed", () -> repurchase.getString(R.string.prompt_repurchase_confirm).equals(message(repurchase)));
        DealerApiServer.Booking booking = lastBooking("repurchase");
        // The sent booking carries the prefilled model and year.
        assertEquals("Model A", booking.fields.get("model"));
        assertEquals("2021", booking.fields.get("year"));
        // After a successful send the form is emptied; model and engine are checked, year is not.
        assertEquals("", text(repurchase, R.id.et_repurchase_model));
        assertEquals("", text(repurchase, R.id.et_repurchase_engine));

        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(repurchase, R.id.btn_repurchase_contact);
        assertCall(repurchase, "tel:0048221000103");
    }

    @Test
    public void assistanceCallsAndShowsGuarantee() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_assistance);
        AssistanceActivity assistance = follow(dashboard, AssistanceActivity.class);

        click(assistance, R.id.btn_assistance_call);
        // Before the permission is granted, the click must not start a call; the next assertion
        // expects a CALL_PHONE request instead.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(assistance).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(assistance).getLastRequestedPermission().requestedPermissions);
        // Once granted, the same button must start the call to the assistance number.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        click(assistance, R.id.btn_assistance_call);
        assertCall(assistance, "tel:0048800100200");

        click(assistance, R.id.btn_guarantee);
        GuaranteeActivity guarantee = follow(assistance, GuaranteeActivity.class);
        // The guarantee screen loads its text asynchronously, so the WebView data is polled.
        waitFor("guarantee text", () -> page(guarantee, R.id.wv_guarentee_info).contains("Gwarancja mobilności"));
    }

    @Test
    public void entertainmentInfoFacebookAndPlay() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_entertainment);
        EntertainmentActivity entertainment = follow(dashboard, EntertainmentActivity.class);
        waitFor("entertainment info", () -> page(entertainment, R.id.wv_entertainment_info).contains("Strefa rozrywki"));

        click(entertainment, R.id.btn_social_fb);
        // The Facebook button opens the page with a plain ACTION_VIEW intent, checked against the
        // full URL string.
        Intent fb = shadowOf(entertainment).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fb.getAction());
        assertEquals("https://www.facebook.com/autosalon.warszawa.example", fb.getDataString());

        click(entertainment, R.id.btn_play);
        // Only the start of GameActivity is checked; the memo tests below cover the game itself.
        follow(entertainment, GameActivity.class);
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void memoPairsMatchClockRunsAndRecordSaved() {
        // The w360dp-h900dp qualifier gives a tall screen; card() can only reach positions that
        // the grid has laid out as children.
        GameActivity game = openGame();
        GridView grid = (GridView) game.findViewById(R.id.gv_game);
        // Grouping the board before the start proves each key occurs on exactly two of the 36
        // positions, 18 pairs in all.
        List<List<Integer>> pairs = pairs(grid);
        for (List<Integer> pair : pairs) {
            assertEquals(2, pair.size());
        }

        click(game, R.id.btn_start_game);
        // Starting the game turns the button into the abort label.
        assertEquals("Przerwij", text(game, R.id.btn_start_game));
        // Positions are grouped again after the start, so the taps below use the board as it
        // stands once the game runs.
        pairs = pairs(grid);
        // Advancing the main looper by 65 seconds drives the clock, and 65 s shows as 00:01:05 (0
        // h, 1 min, 5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        waitFor("clock", () -> "00:01:05".equals(text(game, R.id.tv_time_value)));

        // a mismatch turns back, a pair stays
        tap(grid, pairs.get(0).get(0));
        // The first cards of two different pairs make a mismatch; the second card is still face up
        // right after its tap.
        tap(grid, pairs.get(1).get(0));
        assertTrue(card(grid, pairs.get(1).get(0)).isFlipped());
        // After 500 ms both mismatched cards must have turned back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(card(grid, pairs.get(0).get(0)).isFlipped());
        assertFalse(card(grid, pairs.get(1).get(0)).isFlipped());
        // Each pair is then tapped card by card, and both cards of a pair must stay flipped.
        for (List<Integer> pair : pairs) {
            tap(grid, pair.get(0));
            tap(grid, pair.get(1));
            assertTrue(card(grid, pair.get(0)).isFlipped() && card(grid, pair.get(1)).isFlipped());
        }

        // With no stored record, finishing after 65 s counts as a new record.
        assertEquals("Gratulacje!\nPobiłeś swój rekord!", dialogMessage());
        assertEquals("00:01:05", text(game, R.id.tv_record_value));
        // The record is stored in milliseconds; integer division by 1000 turns 65000 into 65, and
        // any value up to 65999 would also pass.
        assertEquals(65, new TinyDB(app()).getLong("memoRecordTime", 0) / 1000);
        // Completing the board returns the button to the start label.
        assertEquals("Rozpocznij", text(game, R.id.btn_start_game));
    }

    @Test
    public void memoGameLeftRunningStopsItsClock() throws Exception {
        // The game is launched bare, without startReady, because only its clock thread matters
        // here.
        ActivityController<GameActivity> game = launch(GameActivity.class, new Intent(app(), GameActivity.class));
        // Threads alive before and after the start are compared; any thread new after the click
        // counts as a clock, including any other thread started in that window.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        click(game.get(), R.id.btn_start_game);
        Set<Thread> clocks = new HashSet<>(Thread.getAllStackTraces().keySet());
        clocks.removeAll(before);
        // Starting must create at least one thread, otherwise the check below would pass
        // trivially.
        assertFalse(clocks.isEmpty());
        // The activity is taken through pause, stop and destroy, the order a user leaving the
        // screen causes.
        game.pause().stop().destroy();
        for (Thread clock : clocks) {
            // Each new thread gets up to two seconds to end and must then be dead; its name
            // becomes the failure message.
            clock.join(2000);
            assertFalse(clock.getName(), clock.isAlive());
        }
    }

    // ---- rules and error paths ----

    @Test
    public void promotionsOfEmptyCategoryShowMessage() {
        // the data has no promotions in category 9
        PromotionsActivity list = open(PromotionsActivity.class,
                new Intent(app(), PromotionsActivity.class).putExtra("idCategory", 9));
        // With an empty category the message container becomes visible, and the list must be GONE
        // rather than empty and visible.
        waitFor("no promotions", () -> list.findViewById(R.id.promotions_message_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.list_promotions).getVisibility());
    }

    @Test
    public void accessoriesOrderRefusesEmptyFields() {
        AccessoriesOrderActivity order = openOrder();
        // All five fields are cleared, including the prefilled ones, before saving.
        int[] fields = {R.id.et_order_model, R.id.et_order_vin, R.id.et_order_year, R.id.et_order_engine, R.id.et_order_description};
        for (int id : fields) {
            type(order, id, "");
        }
        click(order, R.id.btn_order_save);
        // Each empty field gets its own error text.
        assertEquals(order.getString(R.string.prompt_order_model_error), error(order, R.id.et_order_model));
        assertEquals(order.getString(R.string.prompt_order_vin_error), error(order, R.id.et_order_vin));
        assertEquals(order.getString(R.string.prompt_order_year_error), error(order, R.id.et_order_year));
        assertEquals(order.getString(R.string.prompt_order_engine_error), error(order, R.id.et_order_engine));
        assertEquals(order.getString(R.string.prompt_order_description_error), error(order, R.id.et_order_description));
        // The test expects focus on the VIN field after a save with every field empty.
        assertTrue(order.findViewById(R.id.et_order_vin).isFocused());

        type(order, R.id.et_order_model, "Model A");
        type(order, R.id.et_order_vin, "XDLAA11E5PA000100");
        type(order, R.id.et_order_year, "2021");
        type(order, R.id.et_order_engine, "1.5");
        click(order, R.id.btn_order_save);
        // With only the description still empty, only it keeps an error, and the earlier VIN error
        // must be cleared to null.
        assertEquals(order.getString(R.string.prompt_order_description_error), error(order, R.id.et_order_description));
        assertNull(error(order, R.id.et_order_vin));
        // Idling lets any stray request finish before the server is checked for bookings.
        idle();
        assertTrue(server.getBookings().isEmpty());
        // A refused form must not close.
        assertFalse(order.isFinishing());

        // the server takes the order but reports a problem: the form stays for another try
        server.addError("/api/accessories/booking", "Brak terminu w tym tygodniu.");
        type(order, R.id.et_order_description, "Dywaniki gumowe");
        click(order, R.id.btn_order_save);
        // The message is polled until it is non-empty, since before the reply the progress text
        // holds nothing to compare.
        waitFor("problem shown", () -> message(order).length() > 0);
        assertEquals("Brak terminu w tym tygodniu.", message(order));
        click(order, R.id.btn_indicator_confirm);
        // After the error, confirming the indicator leaves the order form open for another try.
        assertFalse(order.isFinishing());
    }

    @Test
    public void moduleScreensOpenWithoutAStoredUser() {
        // nobody has logged in on this phone yet
        FinancialActivity financial = open(FinancialActivity.class);
        ServiceActivity service = open(ServiceActivity.class);
        AccessoriesActivity accessories = open(AccessoriesActivity.class);
        // All three screens are opened without startReady, and each must still load its info text.
        waitFor("module texts", () -> page(financial, R.id.wv_financial_info).contains("Finansowanie")
                && page(service, R.id.wv_service_info).contains("Serwis")
                && page(accessories, R.id.wv_accessories).contains("Akcesoria"));
    }

    @Test
    public void ordersBeforeTheUserArrivesAreNotSent() {
        // Opened directly, the order screen has no stored user, so saving even fully filled fields
        // must show the critical error toast.
        AccessoriesOrderActivity order = open(AccessoriesOrderActivity.class);
        int[] fields = {R.id.et_order_model, R.id.et_order_vin, R.id.et_order_year, R.id.et_order_engine, R.id.et_order_description};
        for (int id : fields) {
            type(order, id, "Model A");
        }
        click(order, R.id.btn_order_save);
        assertEquals(order.getString(R.string.prompt_critical_error), ShadowToast.getTextOfLatestToast());

        RepurchaseActivity repurchase = open(RepurchaseActivity.class);
        type(repurchase, R.id.et_repurchase_model, "Model B");
        type(repurchase, R.id.et_repurchase_year, "2018");
        type(repurchase, R.id.et_repurchase_engine, "2.0");
        // Both screens show the same toast text, so the toast record is reset to stop the first
        // toast from satisfying the second assertion.
        ShadowToast.reset();
        click(repurchase, R.id.btn_repurchase_send);
        assertEquals(repurchase.getString(R.string.prompt_critical_error), ShadowToast.getTextOfLatestToast());
        // Idling before the check gives either form a chance to send, and neither may leave a
        // booking.
        idle();
        assertTrue(server.getBookings().isEmpty());
    }

    @Test
    public void serviceScreenClosedBeforeItsAnswerTakesNoAnswer() throws Exception {
        TinyDB db = new TinyDB(app());
        // A user is stored so the service screen has what it needs to send its request.
        db.putObject("user", new User(1L, 1L, "demo@example.com", "Jan", "Kowalski", null, "600100200"));
        // The activity is only created, never started or resumed, and it is destroyed at once.
        ActivityController<ServiceActivity> controller = Robolectric.buildActivity(ServiceActivity.class).create();
        controller.destroy();
        // The sleep gives background work time to finish, and the idle then runs whatever it
        // posted to the main thread.
        Thread.sleep(1000);
        idle();
        // The test expects service_date to stay 0 once the screen is gone.
        assertEquals(0, db.getInt("service_date"));
    }

    @Test
    public void repurchaseRefusesEmptyFields() {
        RepurchaseActivity repurchase = openRepurchase();
        type(repurchase, R.id.et_repurchase_model, "");
        type(repurchase, R.id.et_repurchase_year, "");
        type(repurchase, R.id.et_repurchase_engine, "");
        click(repurchase, R.id.btn_repurchase_send);
        assertEquals(repurchase.getString(R.string.prompt_et_repurchase_model_required), error(repurchase, R.id.et_repurchase_model));
        assertEquals(repurchase.getString(R.string.prompt_et_repurchase_year_required), error(repurchase, R.id.et_repurchase_year));
        assertEquals(repurchase.getString(R.string.prompt_et_repurchase_engine_required), error(repurchase, R.id.et_repurchase_engine));
        // Unlike the accessories order, focus is expected on the first field, the model.
        assertTrue(repurchase.findViewById(R.id.et_repurchase_model).isFocused());
        idle();
        // No repurchase booking may reach the server from the refused form.
        assertTrue(server.getBookings().isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h900dp")
    public void memoIgnoresIdleTapsAbortsAndKeepsBetterRecord() {
        // A stored record of 30000 ms is shown as 00:00:30.
        new TinyDB(app()).putLong("memoRecordTime", 30000);
        GameActivity game = openGame();
        GridView grid = (GridView) game.findViewById(R.id.gv_game);
        assertEquals("00:00:30", text(game, R.id.tv_record_value));
        // Before the game starts, tapping a card must not flip it.
        tap(grid, 0);
        assertFalse(card(grid, 0).isFlipped());

        click(game, R.id.btn_start_game);
        List<List<Integer>> pairs = pairs(grid);
        // The same card is tapped twice before a card of another pair.
        tap(grid, pairs.get(0).get(0));
        tap(grid, pairs.get(0).get(0));
        tap(grid, pairs.get(1).get(0));
        tap(grid, pairs.get(2).get(0));
        // A third card tapped while the mismatch is still showing must stay face down.
        assertFalse("third card waits for the mismatch to turn back", card(grid, pairs.get(2).get(0)).isFlipped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Pressing the button during a game aborts it and brings back the start label.
        click(game, R.id.btn_start_game);
        assertEquals("Rozpocznij", text(game, R.id.btn_start_game));
        tap(grid, pairs.get(3).get(0));
        // After the abort, taps are ignored again.
        assertFalse(card(grid, pairs.get(3).get(0)).isFlipped());

        click(game, R.id.btn_start_game);
        // A new round is started and its board grouped afresh.
        final List<List<Integer>> round = pairs(grid);
        // The round runs 45 seconds, longer than the stored 30-second record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        waitFor("clock", () -> "00:00:45".equals(text(game, R.id.tv_time_value)));
        for (List<Integer> pair : round) {
            tap(grid, pair.get(0));
            tap(grid, pair.get(1));
        }
        // A slower finish gets the plain completion text instead of the record message.
        assertEquals("Gratulacje!\nUkończyłeś grę.", dialogMessage());
        // The better record stays both on screen and in TinyDB at 30000 ms.
        assertEquals("00:00:30", text(game, R.id.tv_record_value));
        assertEquals(30000, new TinyDB(app()).getLong("memoRecordTime", 0));
    }

    // ---- helpers ----

    /** Logged in, with the locations and the default car that WorkerService fetches after login. */
    private DashboardActivity startReady() {
        // startLoggedIn comes first, since both values below are expected only after login.
        DashboardActivity dashboard = startLoggedIn();
        final TinyDB db = new TinyDB(app());
        // Both keys are polled together, and waitFor keeps polling while either is missing.
        waitFor("locations and default car", () -> !db.getListObject("locations", Location.class).isEmpty()
                && db.getObject("defaultCar", Car.class) != null);
        return dashboard;
    }

    private AccessoriesOrderActivity openOrder() {
        // The order screen is reached through the dashboard and accessories, after startReady has
        // stored the locations and default car.
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_accessories);
        AccessoriesActivity accessories = follow(dashboard, AccessoriesActivity.class);
        click(accessories, R.id.btn_accessories_order);
        return follow(accessories, AccessoriesOrderActivity.class);
    }

    private FinancialActivity openFinancial() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_financial);
        FinancialActivity financial = follow(dashboard, FinancialActivity.class);
        // One finance consultant page marks the finance info as loaded before the activity is
        // returned.
        waitFor("finance info", () -> consultants(financial) == 1);
        return financial;
    }

    private UsedCarsInfoActivity openUsedCars() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_used_cars);
        return follow(dashboard, UsedCarsInfoActivity.class);
    }

    private RepurchaseActivity openRepurchase() {
        // Repurchase is reached through the used-cars info screen, not from the dashboard.
        UsedCarsInfoActivity info = openUsedCars();
        click(info, R.id.btn_used_cars_repurchase);
        return follow(info, RepurchaseActivity.class);
    }

    private GameActivity openGame() {
        DashboardActivity dashboard = startReady();
        click(dashboard, R.id.btn_entertainment);
        EntertainmentActivity entertainment = follow(dashboard, EntertainmentActivity.class);
        click(entertainment, R.id.btn_play);
        return follow(entertainment, GameActivity.class);
    }


    private String message(Activity activity) {
        // Tests compare results, thanks and server error texts against this progress view.
        return text(activity, R.id.tv_progress_complete);
    }


    private int count(Activity activity, int id) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
        // A null adapter counts as 0, so polling before the data arrives keeps waiting instead of
        // throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private void tapItem(Activity activity, int id, int position) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(id);
        // The row view comes from the adapter's getView and is passed with its position and item
        // id, as an item-click listener would receive them on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        // Idling runs the work the click posted, such as starting the next activity.
        idle();
    }

    private int consultants(Activity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager_consultants);
        // A null pager adapter counts as 0 consultants, so polling stays safe before loading.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private String page(Activity activity, int id) {
        // Only content passed through loadDataWithBaseURL is seen here; if nothing was loaded that
        // way, "" is returned and contains() checks keep failing until it is.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    private DealerApiServer.Booking lastBooking(String kind) {
        List<DealerApiServer.Booking> bookings = server.getBookings();
        // The newest booking is the last in the list; with no bookings the index -1 makes get
        // throw.
        DealerApiServer.Booking last = bookings.get(bookings.size() - 1);
        assertEquals(kind, last.kind);
        return last;
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed action run before the caller waits on its result.
        idle();
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read from the standard android.R.id.message view inside the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void assertCall(Activity activity, String uri) {
        // The next started activity must be a call, and its data string must equal the exact tel:
        // URI.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
    }

    /** Board positions grouped by pair key (1..18). */
    private List<List<Integer>> pairs(GridView grid) {
        // Eighteen empty lists are made first, so key k can be added at index k - 1.
        List<List<Integer>> pairs = new ArrayList<>();
        for (int key = 1; key <= 18; key++) {
            pairs.add(new ArrayList<Integer>());
        }
        // The board must hold exactly 36 items before positions are grouped.
        assertEquals(36, grid.getAdapter().getCount());
        for (int i = 0; i < 36; i++) {
            int key = ((GameItem) grid.getAdapter().getItem(i)).getKey();
            // For example, if key 3 sits at positions 4 and 17, pairs.get(2) becomes [4, 17]; a
            // key outside 1..18 throws.
            pairs.get(key - 1).add(i);
        }
        return pairs;
    }

    private FlipImageView card(GridView grid, int position) {
        // Idling first lets the grid lay out its current children before one is looked up.
        idle();
        // The adapter position is turned into a child index by subtracting the first visible
        // position.
        return (FlipImageView) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.game_item_image);
    }

    private void tap(GridView grid, int position) {
        // Clicking the card's image view is the tap; the idle after it runs the work the click
        // posted.
        card(grid, position).performClick();
        idle();
    }
}
