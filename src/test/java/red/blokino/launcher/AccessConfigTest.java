/*
 * Pins the rules of AccessConfig through its static entry points. origin validates a navigation
 * origin. parse accepts a fetched body only when its nonce matches the one sent. save writes a
 * form that restore reads back only within a time window. Times are epoch seconds passed in as
 * arguments, so NOW is a fixed value and each bound can be hit exactly.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AccessConfigTest {
    private static final String NONCE = "0123456789abcdef0123456789abcdef";
    private static final long NOW = 1_800_000_000L;
    /**
     * 30 × 86,400 = 2,592,000 seconds, the oldest verifiedAt that restore still accepts.
     */
    private static final long DAYS_30 = 30L * 24 * 60 * 60;
    private static final String GOOD = "{\"schemaVersion\":2,\"nonce\":\"" + NONCE +
            "\",\"navigationOrigin\":\"https://site.example\"}";

    /**
     * The stored form carries verifiedAt and no nonce, so restore judges age instead of a nonce.
     */
    private static String saved(long verifiedAt) {
        return "{\"schemaVersion\":2,\"navigationOrigin\":\"https://site.example\",\"verifiedAt\":" + verifiedAt + "}";
    }

    @Test
    public void originTakesOnlyABareLowerCaseHttpsHost() throws Exception {
        assertEquals("https://a-b.site.example", AccessConfig.origin("https://a-b.site.example"));
        // Each rejected input differs from a good origin in one respect; it is also the assertion
        // message, so a failure names the input.
        for (String bad : new String[]{"http://site.example", "https://user@site.example",
                "https://site.example:8443", "https://site.example/", "https://site.example?a=1",
                "https://site.example#top", "https://Site.example", "https://localhost",
                "https://127.0.0.1"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AccessConfig.origin(bad));
        }
    }

    @Test
    public void parseNeedsTheNonceThreeKeysSchemaTwoAndAtMost4096Characters() throws Exception {
        assertEquals("https://site.example", AccessConfig.parse(GOOD, NONCE).gateway);
        // Each variant breaks one rule: a different nonce, a fourth key, schema 3, schema given as
        // a string, and padding to 4097 characters, one past the limit.
        assertThrows(Exception.class, () -> AccessConfig.parse(GOOD, NONCE.replace('0', '1')));
        assertThrows(Exception.class, () -> AccessConfig.parse(GOOD.replace("{", "{\"extra\":1,"), NONCE));
        assertThrows(Exception.class, () -> AccessConfig.parse(GOOD.replace(":2", ":3"), NONCE));
        assertThrows(Exception.class, () -> AccessConfig.parse(GOOD.replace(":2", ":\"2\""), NONCE));
        assertThrows(Exception.class, () -> AccessConfig.parse(GOOD + " ".repeat(4097 - GOOD.length()), NONCE));
    }

    @Test
    public void restoreTakesWhatSaveWroteWithin30DaysAnd300SecondsAhead() throws Exception {
        String written = AccessConfig.parse(GOOD, NONCE).save(NOW);
        assertEquals("https://site.example", AccessConfig.restore(written, NOW).gateway);
        assertEquals("https://site.example", AccessConfig.restore(saved(NOW - DAYS_30), NOW).gateway);
        assertEquals("https://site.example", AccessConfig.restore(saved(NOW + 300), NOW).gateway);
        // One second past either bound fails, as do a negative time and null.
        assertThrows(Exception.class, () -> AccessConfig.restore(saved(NOW - DAYS_30 - 1), NOW));
        assertThrows(Exception.class, () -> AccessConfig.restore(saved(NOW + 301), NOW));
        assertThrows(Exception.class, () -> AccessConfig.restore(saved(-1), NOW));
        assertThrows(Exception.class, () -> AccessConfig.restore(null, NOW));
    }
}
