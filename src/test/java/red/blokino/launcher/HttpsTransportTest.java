/*
 * Exercises HttpsTransport.get over real TLS against a local HttpsServer. Redirects must come back
 * as replies, oversized bodies must throw, and a transport cancelled before get must throw.
 */
package red.blokino.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Against a local HTTPS server with the stand-in's certificate, on a free port. */
public class HttpsTransportTest {
    private HttpsServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building base.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // SSLContext.getDefault takes its key material from the javax.net.ssl system properties,
        // so the server presents whatever keystore those name.
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().set("Location", "https://elsewhere.example/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/large", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Declares and sends 4097 bytes, one past the 4096-byte limit that get enforces.
            exchange.sendResponseHeaders(200, 4097);
            exchange.getResponseBody().write(new byte[4097]);
            exchange.close();
        });
        server.start();
        // The host name must resolve to the loopback address for the request to reach this server.
        base = "https://assets.portal.example:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static long inSeconds(int seconds) {
        // The deadline is an absolute System.nanoTime value; the long literal keeps 5 ×
        // 1,000,000,000 from overflowing int.
        return System.nanoTime() + seconds * 1_000_000_000L;
    }

    @Test
    public void redirectIsReturnedNotFollowed() throws Exception {
        AddressResolver.Reply reply = new HttpsTransport().get(base + "/moved", inSeconds(5));
        assertEquals(302, reply.status);
        assertEquals("https://elsewhere.example/", reply.location);
    }

    @Test
    public void bodyOver4096BytesIsRefused() {
        assertThrows(Exception.class, () -> new HttpsTransport().get(base + "/large", inSeconds(5)));
    }

    @Test
    public void cancelledFetchThrows() {
        HttpsTransport transport = new HttpsTransport();
        transport.cancel();
        assertThrows(Exception.class, () -> transport.get(base + "/moved", inSeconds(5)));
    }
}
