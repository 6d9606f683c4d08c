/*
 * Runs AddressResolver.resolve with fake transports and a saved config. Only a fully valid reply
 * may yield a fresh config. Every other reply, and any I/O failure, must fall back to the saved
 * config with fresh false. An interruption must propagate instead of falling back.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AddressResolverTest {
    /**
     * verifiedAt is the current time in seconds, so the saved config stays inside restore's age
     * window whenever the test runs.
     */
    private static final String SAVED = "{\"schemaVersion\":2,\"navigationOrigin\":\"https://saved.example\"," +
            "\"verifiedAt\":" + System.currentTimeMillis() / 1000 + "}";

    /** A reply to url echoing its nonce, with the given status, type, Cache-Control and origin. */
    private static AddressResolver.Transport replying(int status, String type, String cache, String origin) {
        // The nonce is taken as everything after "nonce=", so this relies on nonce being the last
        // query parameter.
        return (url, deadline) -> new AddressResolver.Reply(status, type, "{\"schemaVersion\":2,\"nonce\":\"" +
                url.substring(url.indexOf("nonce=") + 6) + "\",\"navigationOrigin\":\"" + origin + "\"}", "", cache);
    }

    @Test
    public void onlyA200JsonNoStoreReplyWithValidBodyIsFresh() throws Exception {
        // A content type with a charset parameter, and a mixed-case no-store among other
        // directives, must still count as valid.
        AddressResolver.Result fresh = new AddressResolver(replying(200, "application/json; charset=utf-8",
                "private, No-Store", "https://site.example")).resolve(SAVED);
        assertTrue(fresh.fresh);
        assertEquals("https://site.example", fresh.config.gateway);
        // Each transport fails one rule: a redirect status, a non-JSON type, a missing no-store,
        // an http origin, a nonce echoed with an extra 0, and a thrown IOException.
        AddressResolver.Transport[] failures = {
                replying(302, "application/json", "no-store", "https://site.example"),
                replying(200, "text/json", "no-store", "https://site.example"),
                replying(200, "application/json", "no-cache", "https://site.example"),
                replying(200, "application/json", "no-store", "http://site.example"),
                (url, deadline) -> replying(200, "application/json", "no-store", "https://site.example")
                        .get(url + "0", deadline),
                (url, deadline) -> {
                    throw new java.io.IOException("refused");
                }};
        for (AddressResolver.Transport failure : failures) {
            AddressResolver.Result result = new AddressResolver(failure).resolve(SAVED);
            assertFalse(result.fresh);
            assertEquals("https://saved.example", result.config.gateway);
        }
    }

    @Test
    public void interruptedCheckDoesNotFallBack() {
        AddressResolver resolver = new AddressResolver((url, deadline) -> {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        });
        try {
            assertThrows(InterruptedException.class, () -> resolver.resolve(SAVED));
        } finally {
            // Clears the interrupt flag the transport set, so it can't leak into later tests on
            // this thread.
            Thread.interrupted();
        }
    }
}
