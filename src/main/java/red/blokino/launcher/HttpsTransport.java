/*
 * Performs the single GET behind AddressResolver.Transport with HttpsURLConnection, bounded by the
 * caller's nanoTime deadline and by a cancel flag. Remaining time is re-checked at each step, so a
 * cancel or expiry surfaces as an exception at the next timeout setup, response or chunk. The
 * connection is disconnected either way. Only a 200 JSON reply has its body read; other replies
 * return an empty body with their status and headers.
 */
package red.blokino.launcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class HttpsTransport implements AddressResolver.Transport {
    /**
     * Set from the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;

    void cancel() {
        cancelled = true;
    }

    // Milliseconds left until the deadline, capped per step; throws when cancelled or expired.
    private int remaining(long deadline) throws Exception {
        long milliseconds = (deadline - System.nanoTime()) / 1_000_000L;
        if (cancelled || Thread.currentThread().isInterrupted() || milliseconds <= 0) {
            throw new Exception("Cancelled or timed out");
        }
        // With 12 s left, the connect and read timeouts each get 2500 ms; with 800 ms left, each
        // gets 800.
        return (int) Math.min(2500L, milliseconds);
    }

    private static String header(HttpsURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        return value == null ? "" : value;
    }

    @Override
    public AddressResolver.Reply get(String source, long deadline) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source).openConnection();
        try {
            // With redirects not followed and caches bypassed, the status and headers come from
            // the config source itself.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(remaining(deadline));
            connection.setReadTimeout(remaining(deadline));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("User-Agent", "BlokinoLauncher/0.4");
            int status = connection.getResponseCode();
            // Re-checks after the blocking response call, so a cancel that happened during it
            // throws here.
            remaining(deadline);
            String type = header(connection, "Content-Type");
            String body = "";
            if (status == 200 && type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        remaining(deadline);
                        // At most 4096 bytes are kept; the chunk that would pass that size throws
                        // instead of being truncated.
                        if (output.size() + count > 4096) {
                            throw new Exception("Response too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    body = output.toString(StandardCharsets.UTF_8.name());
                }
            }
            return new AddressResolver.Reply(status, type, body,
                    header(connection, "Location"), header(connection, "Cache-Control"));
        } finally {
            connection.disconnect();
        }
    }
}
