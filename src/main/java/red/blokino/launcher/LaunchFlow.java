/*
 * Tracks the launch state. check stores the catalog and browser choices and restarts at CHECKING,
 * and opened marks the site as shown. returnFromSite moves SITE_OPEN to RETURNED and returns true
 * only on that move.
 */
package red.blokino.launcher;

final class LaunchFlow {
    enum Phase { CHECKING, SITE_OPEN, RETURNED }

    Phase phase = Phase.CHECKING;
    boolean catalog;
    boolean ordinaryBrowser;

    void check(boolean catalog, boolean ordinaryBrowser) {
        this.catalog = catalog;
        this.ordinaryBrowser = ordinaryBrowser;
        phase = Phase.CHECKING;
    }

    void opened() {
        phase = Phase.SITE_OPEN;
    }

    boolean returnFromSite() {
        if (phase != Phase.SITE_OPEN) {
            return false;
        }
        phase = Phase.RETURNED;
        return true;
    }

    boolean needsInitialCheck() {
        return phase == Phase.CHECKING;
    }
}
