/*
 * Validates and round-trips the one value the launcher needs, an HTTPS origin to open. parse
 * accepts a freshly fetched JSON body only when it echoes the request nonce. restore accepts a
 * previously saved string only while its timestamp is recent, and save writes the string restore
 * expects. Both readers pass the origin through origin, so every AccessConfig they build holds an
 * origin that passed its checks.
 */
package red.blokino.launcher;

import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class AccessConfig {
    final String gateway;

    private AccessConfig(String gateway) {
        this.gateway = gateway;
    }

    static String origin(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || uri.getRawUserInfo() != null ||
                uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null ||
                (uri.getRawPath() != null && !uri.getRawPath().isEmpty()) ||
                !host.equals(host.toLowerCase(Locale.ROOT)) || host.length() > 253 ||
                !host.matches("(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) {
            throw new IllegalArgumentException("Invalid HTTPS origin");
        }
        return value;
    }

    String save(long timestamp) throws Exception {
        return new JSONObject()
                .put("schemaVersion", 2)
                .put("navigationOrigin", gateway)
                .put("verifiedAt", timestamp)
                .toString();
    }

    static AccessConfig restore(String stored, long now) throws Exception {
        if (stored == null || stored.length() > 2048) {
            throw new IllegalArgumentException("No saved config");
        }
        JSONObject object = new JSONObject(stored);
        Object timestamp = object.get("verifiedAt");
        // The digit pattern rejects negative, fractional and longer-than-12-digit times even when
        // the value is a JSON number.
        if (!(timestamp instanceof Number) || !timestamp.toString().matches("[0-9]{1,12}")) {
            throw new IllegalArgumentException("Invalid saved time");
        }
        long verifiedAt = ((Number) timestamp).longValue();
        // Exactly three keys are allowed, so navigationOrigin must be the third or get throws. A
        // future time is tolerated up to 300 seconds, and the age limit is 2,592,000 seconds (30
        // days): a config saved at 1,000,000 is still accepted at now = 3,592,000 and rejected one
        // second later.
        if (object.length() != 3 || !(object.get("schemaVersion") instanceof Integer) ||
                object.getInt("schemaVersion") != 2 || verifiedAt > now + 300 ||
                now - verifiedAt > 30L * 24 * 60 * 60) {
            throw new IllegalArgumentException("Saved config expired or invalid");
        }
        return new AccessConfig(origin((String) object.get("navigationOrigin")));
    }

    static AccessConfig parse(String body, String nonce) throws Exception {
        if (body.length() > 4096) {
            throw new IllegalArgumentException("Oversized config");
        }
        JSONObject object = new JSONObject(body);
        // A body that does not echo this request's nonce, such as one kept from an earlier
        // request, is refused. A missing key throws from get, and a non-string origin fails the
        // cast below.
        if (object.length() != 3 || !(object.get("schemaVersion") instanceof Integer) ||
                object.getInt("schemaVersion") != 2 || !nonce.equals(object.get("nonce"))) {
            throw new IllegalArgumentException("Invalid config schema or nonce");
        }
        return new AccessConfig(origin((String) object.get("navigationOrigin")));
    }
}
