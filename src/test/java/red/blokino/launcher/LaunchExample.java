/*
 * Drives MainActivity under Robolectric as a script rather than as assertions. run starts a
 * ConfigServer when an origin is given and launches with a launcher intent. It then maps each tap
 * word through play to a button or a lifecycle move, calling show after every step. show waits out
 * any check, prints the screen and drains the started activities, setting pageInFront. play reads
 * pageInFront to choose the lifecycle calls that back and relaunch need. The static helpers also
 * serve MainActivityTest.
 */
package red.blokino.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ConfigServer;

/**
 * The start, not a test: plays the host's part. It starts the config server stand-in with
 * -Dorigin (none when empty), launches MainActivity from the launcher, plays the taps in -Dtaps
 * and prints the screen after each step and every page that the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    private final String origin = System.getProperty("origin", "");
    private ConfigServer server;
    private ActivityController<MainActivity> controller;
    private boolean pageInFront;

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("red.blokino.launcher", MainActivity.class.getName());
    }

    /** The screen's column: icon, title, intro, progress, status, buttons, build label. */
    static ViewGroup content(MainActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // Assumes the content root holds one container whose first child is the column; a layout
        // change breaks these casts.
        return (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    static String status(MainActivity activity) {
        ViewGroup content = content(activity);
        for (int index = 0; index < content.getChildCount(); index++) {
            View view = content.getChildAt(index);
            // The status text is found as the first child with a polite live region, not by id.
            if (view.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE) {
                return ((TextView) view).getText().toString();
            }
        }
        throw new IllegalStateException("No status text");
    }

    private static List<Button> visibleButtons(MainActivity activity) {
        List<Button> buttons = new ArrayList<>();
        ViewGroup content = content(activity);
        for (int index = 0; index < content.getChildCount(); index++) {
            View view = content.getChildAt(index);
            // Hidden buttons are skipped, so the list matches what a user sees, in layout order.
            if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
                buttons.add((Button) view);
            }
        }
        return buttons;
    }

    static List<String> buttons(MainActivity activity) {
        return visibleButtons(activity).stream().map(button -> button.getText().toString()).toList();
    }

    static void tap(MainActivity activity, int label) {
        String text = activity.getString(label);
        // Buttons are matched by their shown text against the string resource, and the first
        // visible match is clicked.
        visibleButtons(activity).stream().filter(button -> button.getText().toString().equals(text))
                .findFirst().orElseThrow(() -> new IllegalStateException("No button " + text)).performClick();
    }

    /** Runs the main thread, its clock kept with real time, until no check is running. */
    static void settle(MainActivity activity) throws InterruptedException {
        String checking = activity.getString(R.string.checking);
        // Each step advances the looper 25 ms and then sleeps 25 ms, so a check on a worker thread
        // progresses alongside. After 800 steps, about 20 s of each, it gives up without failing.
        for (int step = 0; step < 800; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // Stops once the activity is not resumed or the status shows anything other than the
            // checking text.
            if (!activity.isResumed() || !status(activity).equals(checking)) {
                return;
            }
            Thread.sleep(25);
        }
    }

    /** The next page that the app opened, as "kind: address", or null. */
    static String nextPage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Custom Tab intents carry EXTRA_SESSION; any other started intent is reported as a plain
        // browser.
        boolean customTab = intent.hasExtra(CustomTabsIntent.EXTRA_SESSION);
        return (customTab ? "Custom Tab: " : "plain browser: ") + intent.getData();
    }

    @Test
    public void run() throws Exception {
        online();
        try {
            controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
            show("launch");
            // trim and split turn an empty taps property into one empty word, which the isEmpty
            // test skips.
            for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
                if (!tap.isEmpty()) {
                    play(tap);
                    show(tap);
                }
            }
        } finally {
            // Stops the server even when a step throws, freeing port 443.
            if (server != null) {
                server.stop();
            }
        }
    }

    private void online() throws Exception {
        // Starts nothing when a server is already running or no origin was given, so calling
        // online twice never binds twice.
        if (server == null && !origin.isEmpty()) {
            server = new ConfigServer(origin);
        }
    }

    private void play(String tap) throws Exception {
        MainActivity activity = controller.get();
        switch (tap) {
            case "retry": tap(activity, R.string.retry); break;
            case "open": tap(activity, R.string.open_site); break;
            case "catalog": tap(activity, R.string.open_catalog); break;
            case "browser": tap(activity, R.string.open_browser); break;
            case "back":
                // back only acts while a page covers the app: restart and resume bring the stopped
                // activity back to the front.
                if (pageInFront) {
                    controller.restart().resume();
                    pageInFront = false;
                }
                break;
            case "rotate": controller.recreate(); break;
            case "relaunch":
                // A relaunch reaches a resumed activity only after a pause, and a stopped activity
                // needs restart before resume. Either way the app ends up in front.
                if (!pageInFront) {
                    controller.pause();
                }
                controller.newIntent(launcherIntent());
                if (pageInFront) {
                    controller.restart();
                }
                controller.resume();
                pageInFront = false;
                break;
            case "offline":
                if (server != null) {
                    server.stop();
                    server = null;
                }
                break;
            case "online": online(); break;
            default: throw new IllegalArgumentException("Unknown tap " + tap +
                    ": retry, open, catalog, browser, back, rotate, relaunch, offline, online");
        }
    }

    private void show(String step) throws Exception {
        settle(controller.get());
        System.out.println("[" + step + "] " + status(controller.get()).replace("\n\n", " ") +
                "  buttons: " + buttons(controller.get()));
        for (String page = nextPage(); page != null; page = nextPage()) {
            System.out.println("  opened in a " + page);
            // The page now covers the app, as a browser would.
            controller.pause().stop();
            pageInFront = true;
        }
    }
}
