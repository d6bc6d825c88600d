/*
 * Drives CustomAlertDialog through MainActivity under Robolectric, covering each kind of dialog
 * its constructors produce. These are purchase success with syncing, cancel reasons, payment
 * failure, the offer, pending payment with its countdown and mail link, and the no-internet and
 * acknowledgement cases. Results are checked through the host's log lines under the MainActivity
 * tag, plus views, toasts, preferences and the purchase table. Tests that need the app's server
 * start a local server process and read its output, which shows both when it is ready and what it
 * received. Sync and send work runs on real background threads, so waitFor polls while idling the
 * main looper.
 */
package com.evrorex.lifetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.newstand.db.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Robolectric runs the Android framework inside the JVM, so the views, main looper, toasts and
 * SQLite all run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    /**
     * Created fresh for each test; its onCreate has already shown the purchase dialog under the
     * tag purchase.
     */
    private MainActivity activity;
    /**
     * Only set by tests that contact the server; stopServer checks it for null.
     */
    private Process server;
    /**
     * Filled by the reader thread and polled by the test thread, hence the synchronized wrapper.
     */
    private final List<String> serverOutput = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work so the dialog opened in onCreate is attached before a test
        // looks it up.
        idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Destroyed after each test so no server process outlives the test that started it.
            server.destroy();
        }
    }

    // The start shows the subscription's success dialog; an issue's names the issue.
    @Test
    public void startShowsPurchaseSuccess() {
        CustomAlertDialog started = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("purchase");
        // With an empty issue name the text names the subscription, using the app name that
        // MainActivity passes.
        assertEquals("for purchasing the Magazine subscription", text(started, R.id.txtMagName));
        CustomAlertDialog issue = show(new CustomAlertDialog("Magazine", "March 2026", true, activity));
        assertEquals("for purchasing the March 2026 issue", text(issue, R.id.txtMagName));
    }

    // Start Reading fetches and stores the right kind, then reports and closes.
    @Test
    public void startReadingSyncsPurchases() throws Exception {
        // The sync needs the server running; without it the read fails, as
        // failedSyncLeavesDialogOpen shows.
        startServer();
        // There is no user row, so the request carries this device id instead of a user id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CustomAlertDialog issue = show(new CustomAlertDialog("Magazine", "March 2026", true, activity));
        issue.getView().findViewById(R.id.btnStartReading).performClick();
        // The progress bar is showing while the sync runs on its background thread.
        assertEquals(View.VISIBLE, issue.getView().findViewById(R.id.progress_bar).getVisibility());
        // false means no error, so the sync reached the host as a success.
        waitFor(() -> logged("onIssueSyncCompleted false"));
        assertFalse(issue.isAdded());
        // The server's answer for the issue is stored as item 5501, under magazine 21024 and kind
        // issue.
        assertEquals("5501", stored("issue"));

        // The subscription dialog from onCreate is still open, and its button syncs the other
        // kind.
        activity.getSupportFragmentManager().findFragmentByTag("purchase").getView().findViewById(R.id.btnStartReading).performClick();
        waitFor(() -> logged("onSubSyncCompleted false"));
        assertEquals("9001", stored("subscription"));
    }

    @Test
    public void failedSyncLeavesDialogOpen() {
        CustomAlertDialog started = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("purchase");
        started.getView().findViewById(R.id.btnStartReading).performClick();
        // Waits for SyncUserData's own error log, the only trace a failure leaves, since no server
        // runs and no callback fires.
        waitFor(() -> !ShadowLog.getLogsForTag("SyncUserData").isEmpty());
        assertTrue(started.isAdded());
        assertFalse(logged("onSubSyncCompleted false"));
    }

    // Closing the success view reports that nothing was synced.
    @Test
    public void closeAfterSuccessReportsNoSync() {
        CustomAlertDialog issue = show(new CustomAlertDialog("Magazine", "March 2026", true, activity));
        // Closing reports true, meaning an error, because nothing was synced.
        issue.getView().findViewById(R.id.close).performClick();
        idle();
        assertTrue(logged("onIssueSyncCompleted true"));
        assertFalse(issue.isAdded());
        // The two-argument constructor gives a subscription success dialog, and its close reports
        // the subscription kind.
        CustomAlertDialog subscription = show(new CustomAlertDialog(true, activity));
        subscription.getView().findViewById(R.id.close).performClick();
        // No idle comes before this check, so the report must run during the click itself.
        assertTrue(logged("onSubSyncCompleted true"));
    }

    // The cancel reasons.
    @Test
    public void cancelReasonsAskThenSend() throws Exception {
        startServer();
        CustomAlertDialog dialog = show(cancelDialog());
        // Continue with no reason selected only shows a toast.
        dialog.getView().findViewById(R.id.btn_continue).performClick();
        assertEquals(activity.getString(R.string.select_reason), ShadowToast.getTextOfLatestToast());

        // Position 4 opens the free-text box, and continuing while it is empty asks for feedback.
        reason(dialog, 4).performClick();
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.edit_text_reason).getVisibility());
        dialog.getView().findViewById(R.id.btn_continue).performClick();
        assertEquals(activity.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());

        // Position 0 sends the reason and stores show_offer_popup as true.
        reason(dialog, 0).performClick();
        dialog.getView().findViewById(R.id.btn_continue).performClick();
        assertTrue(preferences().getBoolean("show_offer_popup", false));
        // The server prints each request it receives, and its output is matched here against the
        // decoded form fields.
        waitFor(() -> serverOutput.stream().anyMatch(line -> line.contains("reason=Preferred payment mode unavailable")
                && line.contains("sku=magazine.yearly") && line.contains("purchase_type=subs")));
        // The success toast and the closing come after a delay, which one second of looper time
        // covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.feedback_submitted), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());

        CustomAlertDialog other = show(cancelDialog());
        // Position 2 also continues, but stores show_offer_popup as false, which the default of
        // true below detects.
        reason(other, 2).performClick();
        other.getView().findViewById(R.id.btn_continue).performClick();
        assertFalse(preferences().getBoolean("show_offer_popup", true));
        other.getView().findViewById(R.id.txt_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(other.isAdded());

        // A close with no reason chosen needs only an idle, with no delay.
        CustomAlertDialog closed = show(cancelDialog());
        closed.getView().findViewById(R.id.txt_close).performClick();
        idle();
        assertFalse(closed.isAdded());
    }

    // A billing failure offers Retry; one without a billing result only says try again.
    @Test
    public void paymentFailureOffersRetryOnlyWithBillingResult() {
        // An ERROR result shows the failure text with Retry, which calls the host's retryPayment
        // and then closes.
        BillingResult error = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build();
        CustomAlertDialog dialog = show(new CustomAlertDialog(error, "magazine.yearly", "subs", false, activity));
        assertEquals(activity.getString(R.string.payment_failure), text(dialog, R.id.failureText));
        dialog.getView().findViewById(R.id.btnRetry).performClick();
        idle();
        assertTrue(logged("retryPayment"));
        assertFalse(dialog.isAdded());

        // Without a billing result the dialog only asks the user to try again and hides Retry.
        CustomAlertDialog plain = show(new CustomAlertDialog());
        assertEquals(activity.getString(R.string.payment_tryagain), text(plain, R.id.failureText));
        assertEquals(View.GONE, plain.getView().findViewById(R.id.btnRetry).getVisibility());
        plain.getView().findViewById(R.id.close).performClick();
        idle();
        assertFalse(plain.isAdded());
    }

    // The offer, shown by the host.
    @Test
    public void offerShowsPricesAndClearsFlag() {
        // The flag is set before the offer opens, so the offer's clearing of it can be checked
        // below.
        preferences().edit().putBoolean("show_offer_popup", true).commit();
        activity.showOfferPopup(0);
        idle();
        CustomAlertDialog offer = (CustomAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("offer");
        // Position 0 is the yearly offer, with an old and a new price and the pay-via line.
        assertEquals("Get a 1-year Magazine Subscription", text(offer, R.id.txtOffer));
        assertEquals("\u20b93900", text(offer, R.id.txtOldPrice));
        assertEquals("\u20b93000", text(offer, R.id.txtNewPrice));
        assertEquals(View.VISIBLE, offer.getView().findViewById(R.id.txtPayVia).getVisibility());
        assertFalse(preferences().getBoolean("show_offer_popup", true));
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) offer.getView().findViewById(R.id.imgMagzLogo)).getDrawable();
        // sameAs compares pixels, because the two drawable objects are distinct.
        assertTrue(thumb.getBitmap().sameAs(((BitmapDrawable) activity.getDrawable(R.drawable.thumb_image)).getBitmap()));
        offer.getView().findViewById(R.id.txtClose).performClick();
        idle();
        assertFalse(offer.isAdded());

        // Position 1 hides the pay-via line.
        CustomAlertDialog second = show(new CustomAlertDialog("Magazine", true, 1, activity));
        assertEquals(View.GONE, second.getView().findViewById(R.id.txtPayVia).getVisibility());
    }

    // The countdown, then the pending text and the support mail link.
    @Test
    public void pendingPaymentCountsDownThenOffersMail() {
        CustomAlertDialog dialog = show(pendingDialog());
        // The timer shows whole seconds left: 0:24 after 5.5 s, and the bar's progress equals that
        // count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:24", text(dialog, R.id.countdownText));
        assertEquals(24, ((android.widget.ProgressBar) dialog.getView().findViewById(R.id.progressBar)).getProgress());
        // 26 s more, 31.5 s in all, runs past the countdown's end, which replaces the timer with
        // the pending view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26));
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.timerLayout).getVisibility());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.txtDesc).getVisibility());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.imgPending).getVisibility());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.close).getVisibility());
        // The order id comes from the JSON built by purchase.
        assertTrue(text(dialog, R.id.txtPendingDesc).startsWith("Your payment for Order ID-GPA.1234 is pending."));
        assertEquals(activity.getString(R.string.payment_pending), text(dialog, R.id.txtPaymentState));

        // A dialog dismissed during the countdown stays closed after the countdown's time has
        // passed.
        CustomAlertDialog dismissed = show(pendingDialog());
        dismissed.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(dismissed.isAdded());
    }

    @Test
    public void supportMailLinkStartsMailChooser() {
        CustomAlertDialog dialog = show(pendingDialog());
        // 31 s ends the countdown, so the mail link is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View mail = dialog.getView().findViewById(R.id.txtPendingMail);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point form a tap, going through touch handling as a
        // real finger would, unlike performClick.
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mail.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The dialog starts a chooser that wraps the mail intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // With no signed-in user the body shows Guest for the email.
        assertTrue(body, body.contains("OrderId:GPA.1234\nEmail: Guest\nStore:"));
        assertFalse(dialog.isAdded());
    }

    // Retry hands the purchase back only once the network works.
    @Test
    public void noInternetRetryWaitsForValidatedNetwork() {
        Purchase purchase = purchase(1);
        // INTERNET without VALIDATED counts as not working, so Retry keeps the dialog open and its
        // button clickable.
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        CustomAlertDialog dialog = show(new CustomAlertDialog(purchase, false, true, activity));
        View retry = dialog.getView().findViewById(R.id.btnRetry);
        retry.performClick();
        idle();
        assertTrue(dialog.isAdded());
        assertTrue(retry.isClickable());
        assertFalse(logged("onInternetConnected " + purchase));

        // Adding VALIDATED lets Retry hand the purchase back to the host.
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        retry.performClick();
        idle();
        assertTrue(logged("onInternetConnected " + purchase));
        assertFalse(dialog.isAdded());
    }

    // Retry and close both report the network state with the purchase, then close.
    @Test
    public void acknowledgementPendingReportsNetworkAndCloses() {
        Purchase purchase = purchase(1);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null capabilities make the active network count as offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        // This constructor's argument order selects the acknowledgement-pending dialog rather than
        // the no-internet one.
        CustomAlertDialog offline = show(new CustomAlertDialog(false, activity, true, purchase));
        offline.getView().findViewById(R.id.btnRetry).performClick();
        idle();
        assertTrue(logged("onInternetNotConnected " + purchase));
        assertFalse(offline.isAdded());

        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        CustomAlertDialog online = show(new CustomAlertDialog(false, activity, true, purchase));
        // Close also reports, here with the online state.
        online.getView().findViewById(R.id.close).performClick();
        idle();
        assertTrue(logged("onInternetConnected " + purchase));
        assertFalse(online.isAdded());
    }

    /**
     * Shown under the tag test and idled so its view exists before the test reads it.
     */
    private CustomAlertDialog show(CustomAlertDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "test");
        idle();
        return dialog;
    }

    private CustomAlertDialog cancelDialog() {
        // USER_CANCELED gives the cancel-reason dialog, for product magazine.yearly of type subs,
        // which the server check matches.
        BillingResult canceled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build();
        return new CustomAlertDialog(canceled, "magazine.yearly", "subs", false, activity);
    }

    private CustomAlertDialog pendingDialog() {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // OK with a state-4 purchase gives the pending dialog with its countdown.
        return new CustomAlertDialog(ok, Collections.singletonList(purchase(4)), false, activity);
    }

    /** A purchase as billing gives it; state 4 is pending. */
    private static Purchase purchase(int state) {
        try {
            // Purchase parses this JSON, and the order id inside it is what the pending texts
            // show.
            return new Purchase("{\"orderId\":\"GPA.1234\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token\"}", "signature");
        } catch (org.json.JSONException e) {
            // Turns the checked exception into a test failure.
            throw new AssertionError(e);
        }
    }

    private View reason(CustomAlertDialog dialog, int position) {
        androidx.recyclerview.widget.RecyclerView reasons = dialog.getView().findViewById(R.id.recyclerview_reasons);
        // A row that is not laid out gives a null holder, and reading itemView then throws.
        return reasons.findViewHolderForAdapterPosition(position).itemView;
    }

    private void network(int... capabilities) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The capabilities start empty, and only those listed are added.
        NetworkCapabilities networkCapabilities = ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) {
            shadowOf(networkCapabilities).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), networkCapabilities);
    }

    private android.content.SharedPreferences preferences() {
        // Uses the same file name as SharedPreferenceUtility.
        return activity.getSharedPreferences("newstand_prefs", Context.MODE_PRIVATE);
    }

    private String stored(String type) {
        // group_concat joins item ids with commas, so two stored items would read 5501,5502, and
        // no rows gives null.
        return DatabaseUtils.stringForQuery(new DbHelper(activity).getReadableDatabase(),
                "SELECT group_concat(item_id) FROM purchase WHERE magazine_id = '21024' AND type = ?", new String[]{type});
    }

    private static String text(CustomAlertDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static boolean logged(String message) {
        // Matches the whole message text, so the host's log wording is part of what these tests
        // depend on.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(message));
    }

    private static void idle() {
        // Runs only work that is already due and does not advance the clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Allows 20 s of real time; each round sleeps 50 ms, then idles the looper so results
        // posted from background threads are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Starts the server stand-in as the README does and waits until it listens. */
    private void startServer() throws Exception {
        // Runs the server's source file with the same JVM as the tests; the path is relative to
        // the working directory.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/NewstandServer.java")
                .redirectErrorStream(true).start();
        // Drains the process output on its own thread so lines reach serverOutput as they arrive
        // and the process does not block on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    serverOutput.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The server prints a line starting with listening once it accepts requests.
        waitFor(() -> serverOutput.stream().anyMatch(line -> line.startsWith("listening")));
    }
}
