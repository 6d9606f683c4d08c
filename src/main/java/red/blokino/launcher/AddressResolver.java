/*
 * Decides which gateway configuration to use, asking the network first and falling back to the
 * saved copy. The request goes through the injected Transport with a one-off nonce and a deadline.
 * The reply is checked for status, JSON type and no-store caching, then parsed. Result.fresh tells
 * the caller whether the config came from the network and so should be saved.
 */
package red.blokino.launcher;

import java.util.Locale;
import java.util.UUID;

final class AddressResolver {
    static final String CONFIG_SOURCE = "https://assets.portal.example/android/access-config.php";
    private final Transport transport;

    interface Transport {
        Reply get(String url, long deadlineNanos) throws Exception;
    }

    static final class Reply {
        final int status;
        final String type;
        final String body;
        final String location;
        final String cacheControl;

        Reply(int status, String type, String body, String location, String cacheControl) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
            this.cacheControl = cacheControl;
        }
    }

    static final class Result {
        final AccessConfig config;
        final boolean fresh;

        Result(AccessConfig config, boolean fresh) {
            this.config = config;
            this.fresh = fresh;
        }
    }

    AddressResolver(Transport transport) {
        this.transport = transport;
    }

    Result resolve(String savedConfig) throws Exception {
        // 32 hex characters, new on every call, which AccessConfig.parse requires the reply to
        // echo.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        try {
            Reply reply = transport.get(CONFIG_SOURCE + "?nonce=" + nonce,
                    System.nanoTime() + 12_000_000_000L);
            if (reply.status != 200 ||
                    !reply.type.split(";", 2)[0].trim().equalsIgnoreCase("application/json") ||
                    !reply.cacheControl.toLowerCase(Locale.ROOT).contains("no-store")) {
                throw new IllegalStateException("No fresh configuration");
            }
            return new Result(AccessConfig.parse(reply.body, nonce), true);
        } catch (Exception error) {
            // An interrupt means the check was cancelled, so the error is rethrown instead of
            // using the saved config. Otherwise restore runs, and it throws when nothing valid is
            // saved.
            if (Thread.currentThread().isInterrupted()) {
                throw error;
            }
            // Fall back to the previously verified configuration.
            return new Result(AccessConfig.restore(savedConfig, System.currentTimeMillis() / 1000), false);
        }
    }
}
