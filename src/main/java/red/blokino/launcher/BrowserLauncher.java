/*
 * Builds the site URL from a gateway origin and opens it, preferring a dark Custom Tab and
 * otherwise using a plain browsable VIEW intent.
 */
package red.blokino.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

final class BrowserLauncher {
    static final String ACCOUNT_PATH = "/user/app-start.php";
    static final String CATALOG_PATH = "/anime/";

    static Uri destination(String origin, boolean catalog) throws Exception {
        return Uri.parse(AccessConfig.origin(origin) + (catalog ? CATALOG_PATH : ACCOUNT_PATH) +
                "?utm_source=blokino_app&utm_medium=launcher");
    }

    static CustomTabsIntent customTab() {
        return new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setUrlBarHidingEnabled(true)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.rgb(11, 16, 21))
                        .setNavigationBarColor(Color.rgb(11, 16, 21))
                        .build())
                .build();
    }

    /**
     * A Custom Tab launch that throws ActivityNotFoundException or SecurityException drops through
     * to the plain intent. If no activity handles that intent either, startActivity throws to the
     * caller.
     */
    static void open(Activity activity, Uri uri, boolean systemBrowser) {
        if (!systemBrowser) {
            try {
                customTab().launchUrl(activity, uri);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Fall back to a plain browser intent.
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(intent);
    }
}
