/*
 * Stand-in for the app's config server, https://assets.portal.example/android/access-config.php,
 * which can't be had here. It answers each GET with the request's nonce and the origin it was
 * started with, as the app expects of the real one. It listens on 127.0.0.1:443; stubs/hosts points
 * the name here, and the certificate is the keystore that the build makes with keytool.
 *
 * Alone, after a build: java stubs/ConfigServer.java ORIGIN
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public final class ConfigServer {
    private final HttpsServer server;

    public ConfigServer(String origin) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/android/access-config.php", exchange -> {
            String nonce = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("nonce=")) {
                    nonce = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                }
            }
            byte[] body = ("{\"schemaVersion\":2,\"nonce\":" + quote(nonce) +
                    ",\"navigationOrigin\":" + quote(origin) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore",
                System.getProperty("javax.net.ssl.keyStore", "target/stub-server.p12"));
        System.setProperty("javax.net.ssl.keyStorePassword",
                System.getProperty("javax.net.ssl.keyStorePassword", "changeit"));
        new ConfigServer(args[0]);
        System.out.println("Config server stand-in on https://127.0.0.1:443 for " + args[0]);
    }
}
