/*
 * Runs MainActivity end to end under Robolectric. Its real HTTPS fetch goes to ConfigServer on
 * loopback port 443, or to a bare socket that never answers. Each test arranges the server and
 * saved preferences, then launches and settles through LaunchExample's helpers. It then asserts
 * the status text, the visible buttons in order and the next started page. stopServers must run
 * after every test, because a stalled check can still hold a worker thread; it waits until none is
 * active.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ConfigServer;

/** The jobs, each from MainActivity with the real HttpsTransport against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ORIGIN = "https://site.example";
    /**
     * Every page the app opens carries this query after the site path.
     */
    private static final String QUERY = "?utm_source=blokino_app&utm_medium=launcher";
    private static final String ACCOUNT = "Custom Tab: " + ORIGIN + "/user/app-start.php" + QUERY;
    private static final String CATALOG = "Custom Tab: " + ORIGIN + "/anime/" + QUERY;
    private ConfigServer server;
    private ServerSocket stall;
    private final List<Socket> stalled = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @After
    public void stopServers() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (stall != null) {
            // Closing ends the stalled connections; wait until their checks have ended.
            for (Socket socket : stalled) {
                socket.close();
            }
            stall.close();
            // WORKERS is a private static pool, read by reflection. Polling its active count until
            // it reaches zero ensures that no check from this test is still running.
            Field field = MainActivity.class.getDeclaredField("WORKERS");
            field.setAccessible(true);
            while (((ThreadPoolExecutor) field.get(null)).getActiveCount() > 0) {
                Thread.sleep(10);
            }
        }
    }

    private MainActivity launch() throws Exception {
        // setup creates, starts and resumes the activity, so the launch check begins; settle then
        // waits until it has finished.
        controller = Robolectric.buildActivity(MainActivity.class, LaunchExample.launcherIntent()).setup();
        LaunchExample.settle(controller.get());
        return controller.get();
    }

    private void tap(int label) throws Exception {
        LaunchExample.tap(controller.get(), label);
        LaunchExample.settle(controller.get());
    }

    /** Takes the next check's connection and its TLS hello, then leaves it waiting for an answer. */
    private void stallNextCheck() throws Exception {
        // accept waits at most the 5 s SoTimeout, so a check that never connects fails the test
        // instead of hanging it.
        Socket socket = stall.accept();
        stalled.add(socket);
        // Reading one byte confirms the TLS handshake has started. No answer is ever written, so
        // the check keeps waiting.
        socket.getInputStream().read();
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * Buttons are compared by text and order, so any extra or missing visible button fails.
     */
    private static void assertScreen(MainActivity activity, int status, Integer... buttons) {
        assertEquals(activity.getString(status), LaunchExample.status(activity));
        assertEquals(Arrays.stream(buttons).map(activity::getString).toList(), LaunchExample.buttons(activity));
    }

    @Test
    public void freshCheckOpensAccountPageInCustomTabAndSavesIt() throws Exception {
        server = new ConfigServer(ORIGIN);
        // With a reachable server, the launch check opens the account page by itself, and the
        // saved value round-trips through AccessConfig.restore.
        assertScreen(launch(), R.string.opening);
        assertEquals(ACCOUNT, LaunchExample.nextPage());
        String saved = preferences().getString("gatewayConfigV2", null);
        assertEquals(ORIGIN, AccessConfig.restore(saved, System.currentTimeMillis() / 1000).gateway);
    }

    @Test
    public void failedCheckShowsSavedAddressThatOpenSiteOpens() throws Exception {
        // One day (86,400 s) old, inside the 30-day window, so restore accepts it while no server
        // answers the check.
        long dayAgo = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
        preferences().edit().putString("gatewayConfigV2", "{\"schemaVersion\":2," +
                "\"navigationOrigin\":\"https://saved.example\",\"verifiedAt\":" + dayAgo + "}").commit();
        MainActivity activity = launch();
        // The saved address follows the label after a blank line.
        assertEquals(activity.getString(R.string.saved_address) + "\n\nhttps://saved.example",
                LaunchExample.status(activity));
        tap(R.string.open_site);
        assertEquals("Custom Tab: https://saved.example/user/app-start.php" + QUERY, LaunchExample.nextPage());
    }

    @Test
    public void unavailableWithoutServerAndSavedConfigThenRetrySucceeds() throws Exception {
        // With no server and nothing saved, nothing opens and three choices are offered.
        assertScreen(launch(), R.string.unavailable, R.string.retry, R.string.open_catalog, R.string.open_browser);
        assertNull(LaunchExample.nextPage());
        server = new ConfigServer(ORIGIN);
        tap(R.string.retry);
        assertEquals(ACCOUNT, LaunchExample.nextPage());
    }

    @Test
    public void catalogChecksThenOpensCatalog() throws Exception {
        launch();
        // The launch check fails first; starting the server before the tap shows that the catalog
        // button checks again rather than reusing the failure.
        server = new ConfigServer(ORIGIN);
        tap(R.string.open_catalog);
        assertEquals(CATALOG, LaunchExample.nextPage());
    }

    @Test
    public void browserChecksThenOpensPlainBrowsableIntent() throws Exception {
        launch();
        server = new ConfigServer(ORIGIN);
        tap(R.string.open_browser);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(ORIGIN + "/user/app-start.php" + QUERY, intent.getDataString());
        // There are no extras at all, so the intent carries no Custom Tab session.
        assertTrue(intent.getExtras() == null || intent.getExtras().isEmpty());
    }

    @Test
    public void backFromSiteShowsReturnedOnEachResumeAndOpenSiteChecksAgain() throws Exception {
        server = new ConfigServer(ORIGIN);
        launch();
        assertEquals(ACCOUNT, LaunchExample.nextPage());
        // pause, stop, restart and resume model a return from the browser; a later pause and
        // resume must still show the returned screen.
        controller.pause().stop().restart().resume();
        assertScreen(controller.get(), R.string.returned, R.string.open_site, R.string.open_catalog, R.string.open_browser);
        controller.pause().resume();
        assertScreen(controller.get(), R.string.returned, R.string.open_site, R.string.open_catalog, R.string.open_browser);
        tap(R.string.open_site);
        assertEquals(ACCOUNT, LaunchExample.nextPage());
    }

    @Test
    public void recreationKeepsChoiceAndAfterOpeningShowsReturnedWithoutCheck() throws Exception {
        launch();
        // The catalog choice is made while offline, so its check fails. The choice survives
        // recreate and is checked again once the server runs.
        tap(R.string.open_catalog);
        server = new ConfigServer(ORIGIN);
        controller.recreate();
        LaunchExample.settle(controller.get());
        assertEquals(CATALOG, LaunchExample.nextPage());
        server.stop();
        server = null;
        controller.recreate();
        LaunchExample.settle(controller.get());
        // A check now would fail and show the saved address instead.
        assertScreen(controller.get(), R.string.returned, R.string.open_site, R.string.open_catalog, R.string.open_browser);
        assertNull(LaunchExample.nextPage());
    }

    @Test
    public void relaunchInBackgroundChecksAgainOnResume() throws Exception {
        server = new ConfigServer(ORIGIN);
        launch();
        assertEquals(ACCOUNT, LaunchExample.nextPage());
        // The launcher intent arrives while the activity is stopped. Idling shows that no page
        // opens until the activity resumes.
        controller.pause().stop().newIntent(LaunchExample.launcherIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LaunchExample.nextPage());
        controller.restart().resume();
        LaunchExample.settle(controller.get());
        assertEquals(ACCOUNT, LaunchExample.nextPage());
    }

    @Test
    public void checkTimesOutAfter14SecondsAndThirdCheckFindsSlotsBusy() throws Exception {
        launch();
        // Binds 443 itself, so no ConfigServer may run in this test. Connections queue and are
        // accepted one per stalled check.
        stall = new ServerSocket(443, 50, InetAddress.getLoopbackAddress());
        stall.setSoTimeout(5000);
        // Taps without settle, which would wait for the stalled check.
        LaunchExample.tap(controller.get(), R.string.retry);
        stallNextCheck();
        // Advancing the looper 14 s fires the check's timeout while the worker is still blocked
        // reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertScreen(controller.get(), R.string.unavailable, R.string.retry, R.string.open_catalog, R.string.open_browser);
        LaunchExample.tap(controller.get(), R.string.retry);
        stallNextCheck();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        // Both stalled checks hold their workers for the 2.5 s read timeout.
        LaunchExample.tap(controller.get(), R.string.retry);
        // Two held workers are enough to leave no slot for a third check.
        assertScreen(controller.get(), R.string.network_busy, R.string.retry, R.string.open_catalog, R.string.open_browser);
    }

    @Test
    public void noBrowserOffersTheChoicesAgain() throws Exception {
        server = new ConfigServer(ORIGIN);
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent, so every open attempt fails.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertScreen(launch(), R.string.no_browser,
                R.string.retry, R.string.open_site, R.string.open_catalog, R.string.open_browser);
    }
}
