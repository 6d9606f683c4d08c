/*
 * Checks that BrowserLauncher.open falls back to a plain browsable intent for the same page when
 * starting the Custom Tab throws.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserLauncherTest {
    /** An activity whose Custom Tab launches are refused. */
    public static class RefusingActivity extends Activity {
        @Override
        public void startActivity(Intent intent, Bundle options) {
            // Custom Tab intents carry EXTRA_SESSION. The throw comes before super, so the refused
            // intent is never recorded and the next started activity is the fallback.
            if (intent.hasExtra(CustomTabsIntent.EXTRA_SESSION)) {
                throw new SecurityException("Custom Tab refused");
            }
            super.startActivity(intent, options);
        }
    }

    @Test
    public void refusedCustomTabFallsBackToPlainBrowsableIntent() {
        Activity activity = Robolectric.buildActivity(RefusingActivity.class).create().get();
        Uri page = Uri.parse("https://site.example/anime/");
        BrowserLauncher.open(activity, page, false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(page, intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A missing session extra shows that the recorded intent is the fallback, not the Custom
        // Tab.
        assertFalse(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
