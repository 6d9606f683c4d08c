/*
 * Runs the launcher screen: it builds the views in code, resolves the gateway on a worker, and
 * opens the site when a fresh address arrives. Each check gets a generation number, and cancel
 * bumps it, so results and timeouts posted for an older check are dropped. LaunchFlow holds the
 * phase and choices, which survive recreation through the saved state. onPause cancels any running
 * check, and onResume either shows the returned screen or starts a new check.
 */
package red.blokino.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class MainActivity extends Activity {
    /**
     * Shared by all instances of the activity. With at most two workers, a check that finds both
     * busy fails at once with the busy message.
     */
    private static final ExecutorService WORKERS = CheckExecutor.create();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LaunchFlow flow = new LaunchFlow();

    /**
     * Identifies the current check; posted callbacks compare the id they captured and do nothing
     * once it has moved on.
     */
    private int generation;
    private Future<?> pending;
    private HttpsTransport transport;
    private AddressResolver.Result ready;

    private ProgressBar progress;
    private TextView status;
    private Button retry;
    private Button catalog;
    private Button browser;
    private Button open;
    private boolean foreground;
    /**
     * Set by onPause, and by onNewIntent while in the background, so the next onResume starts a
     * check.
     */
    private boolean resumeNeedsCheck;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            int phase = saved.getInt("launchPhase", LaunchFlow.Phase.CHECKING.ordinal());
            // Phases are saved by ordinal, so reordering the enum changes how older saved states
            // restore; an out-of-range value keeps CHECKING.
            if (phase >= 0 && phase < LaunchFlow.Phase.values().length) {
                flow.phase = LaunchFlow.Phase.values()[phase];
            }
            flow.catalog = saved.getBoolean("catalog", false);
            flow.ordinaryBrowser = saved.getBoolean("ordinaryBrowser", false);
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int pad = dp(28);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.rgb(11, 16, 21));
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            // Padding is recomputed from the fixed base on each call, so repeated inset dispatches
            // don't add up.
            view.setPadding(
                    pad + insets.getSystemWindowInsetLeft(),
                    pad + insets.getSystemWindowInsetTop(),
                    pad + insets.getSystemWindowInsetRight(),
                    pad + insets.getSystemWindowInsetBottom());
            return insets;
        });

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.blokino_icon);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(icon, new LinearLayout.LayoutParams(dp(88), dp(88)));
        addText(content, getString(R.string.app_name), 32, Color.WHITE);
        addText(content, getString(R.string.intro), 17, Color.LTGRAY);

        progress = new ProgressBar(this);
        content.addView(progress);
        status = addText(content, getString(R.string.checking), 17, Color.WHITE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(ignored -> check());
        content.addView(retry);

        open = new Button(this);
        open.setText(R.string.open_site);
        open.setOnClickListener(ignored -> {
            // With a resolved address this opens it at once; otherwise it starts a new check for
            // the main site in a Custom Tab.
            if (ready != null) {
                openBrowser(ready.config.gateway);
                return;
            }
            flow.check(false, false);
            check();
        });
        content.addView(open);

        catalog = new Button(this);
        catalog.setText(R.string.open_catalog);
        catalog.setOnClickListener(ignored -> {
            flow.check(true, false);
            check();
        });
        content.addView(catalog);

        browser = new Button(this);
        browser.setText(R.string.open_browser);
        browser.setOnClickListener(ignored -> {
            flow.check(false, true);
            check();
        });
        content.addView(browser);
        addText(content, getString(R.string.build_label), 12, Color.GRAY);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        if (flow.needsInitialCheck()) {
            check();
        } else {
            showReturned();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView addText(LinearLayout parent, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, dp(12), 0, dp(12));
        parent.addView(view);
        return view;
    }

    private void check() {
        flow.check(flow.catalog, flow.ordinaryBrowser);
        cancel();
        ready = null;
        // cancel has already bumped the counter, so this claims a fresh id: from 4, cancel makes 5
        // and this check gets 6.
        final int generationId = ++generation;
        showLoading(R.string.checking);
        status.setText(R.string.checking);
        // A new transport per check, so cancelling the previous one leaves this one untouched.
        final HttpsTransport token = transport = new HttpsTransport();
        final String saved = getPreferences(MODE_PRIVATE).getString("gatewayConfigV2", null);
        try {
            pending = WORKERS.submit(() -> {
                try {
                    AddressResolver.Result result = new AddressResolver(token).resolve(saved);
                    // Serialized on the worker, and only for network results. A fallback result is
                    // not saved again, so its verifiedAt keeps aging toward the 30-day limit.
                    final String persist = result.fresh ? result.config.save(System.currentTimeMillis() / 1000) : null;
                    main.post(() -> {
                        if (generationId != generation || isDestroyed()) {
                            return;
                        }
                        // Clears this handler's pending posts, including the overall timeout, now
                        // that a result is in.
                        main.removeCallbacksAndMessages(null);
                        ready = result;
                        if (persist != null) {
                            getPreferences(MODE_PRIVATE).edit()
                                    .putString("gatewayConfigV2", persist)
                                    .remove("verifiedConfig")
                                    .apply();
                        }
                        showReady();
                    });
                } catch (Exception ignored) {
                    main.post(() -> {
                        if (generationId == generation && !isDestroyed()) {
                            fail();
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            fail();
            status.setText(R.string.network_busy);
            return;
        }
        // Overall timeout for the check.
        main.postDelayed(() -> {
            if (generationId == generation && ready == null) {
                fail();
            }
        }, 14000);
    }

    private void showReady() {
        // A fresh address opens straight away, but only in the foreground. If it arrives before
        // the first onResume, that onResume calls showReady again and opens it then.
        if (ready.fresh) {
            showLoading(R.string.opening);
            if (foreground) {
                openBrowser(ready.config.gateway);
            }
            return;
        }
        // A fallback address is shown for the user to confirm with the open button, since it was
        // not fetched in this check.
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        open.setVisibility(View.VISIBLE);
        open.setText(flow.catalog ? R.string.open_catalog : R.string.open_site);
        showChoices();
        status.setText(getString(R.string.saved_address) + "\n\n" + ready.config.gateway);
    }

    private void showLoading(int text) {
        progress.setVisibility(View.VISIBLE);
        for (Button button : new Button[]{retry, open, catalog, browser}) {
            button.setVisibility(View.GONE);
        }
        status.setText(text);
    }

    private void showChoices() {
        catalog.setVisibility(View.VISIBLE);
        browser.setVisibility(View.VISIBLE);
        catalog.setEnabled(true);
        browser.setEnabled(true);
    }

    private void openBrowser(String gateway) {
        try {
            BrowserLauncher.open(this, BrowserLauncher.destination(gateway, flow.catalog), flow.ordinaryBrowser);
            // The phase moves to SITE_OPEN only after the launch call returns, so a failed launch
            // leaves the flow in CHECKING.
            flow.opened();
        } catch (Exception error) {
            progress.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
            open.setVisibility(View.VISIBLE);
            open.setText(flow.catalog ? R.string.open_catalog : R.string.open_site);
            showChoices();
            status.setText(R.string.no_browser);
        }
    }

    private void showReturned() {
        // Clearing ready makes the open button start a new check rather than reuse the old
        // address.
        ready = null;
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        open.setVisibility(View.VISIBLE);
        open.setText(R.string.open_site);
        showChoices();
        status.setText(R.string.returned);
    }

    private void fail() {
        cancel();
        ready = null;
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        open.setVisibility(View.GONE);
        showChoices();
        status.setText(R.string.unavailable);
    }

    private void cancel() {
        // Bumping the generation drops results still in flight. The transport flag and the
        // interrupt from cancel(true) make the worker stop at its next check and rethrow instead
        // of falling back.
        generation++;
        main.removeCallbacksAndMessages(null);
        if (transport != null) {
            transport.cancel();
        }
        if (pending != null) {
            pending.cancel(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new launch intent resets the choices to the main site in a Custom Tab, then checks now
        // if visible or on the next onResume.
        flow.check(false, false);
        if (foreground) {
            check();
        } else {
            resumeNeedsCheck = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        // returnFromSite is true only on the first resume after the site opened; the RETURNED test
        // keeps that screen on later resumes.
        if (flow.returnFromSite() || flow.phase == LaunchFlow.Phase.RETURNED) {
            resumeNeedsCheck = false;
            showReturned();
        } else if (resumeNeedsCheck) {
            resumeNeedsCheck = false;
            check();
        } else if (ready != null) {
            showReady();
        }
    }

    @Override
    protected void onPause() {
        foreground = false;
        // Any running check is cancelled when the activity leaves the foreground, and a new one is
        // queued for the next resume.
        resumeNeedsCheck = true;
        cancel();
        ready = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the phase and choices survive recreation; a pending check or a ready address does
        // not.
        state.putInt("launchPhase", flow.phase.ordinal());
        state.putBoolean("catalog", flow.catalog);
        state.putBoolean("ordinaryBrowser", flow.ordinaryBrowser);
        super.onSaveInstanceState(state);
    }
}
