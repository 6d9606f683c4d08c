/*
 * Checks LaunchFlow's one-shot return: returnFromSite is true only once after opened, and after
 * that no initial check is needed.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchFlowTest {
    @Test
    public void returnCountsOnlyOnceAfterAnOpen() {
        LaunchFlow flow = new LaunchFlow();
        assertFalse(flow.returnFromSite());
        flow.opened();
        assertTrue(flow.returnFromSite());
        assertFalse(flow.returnFromSite());
        assertFalse(flow.needsInitialCheck());
    }
}
