/*
 * Checks conHttp.SendWk against a local HTTPS server on port 443: a 200 reply gives true and the
 * posted body arrives, while a 500 reply throws IOException. The test makes a fresh key pair with
 * keytool, serves with it, and trusts it through the javax.net.ssl trust store properties.
 */
package com.renvotro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** www.server.com is 127.0.0.1 in the test JVM's hosts file (pom.xml); its certificate is made here. */
public class conHttpTest {
    @Test
    public void sendWkPostsAndTellsSuccessOrThrows() throws Exception {
        File store = new File("target/www.server.com.p12");
        // Deleted first because keytool -genkeypair fails when the alias already exists in the
        // store.
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=www.server.com", "-ext", "SAN=dns:www.server.com", "-validity", "2",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        // Set before conHttp connects, so its HTTPS connection trusts this certificate.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(store, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        // Port 443 is the HTTPS default port, bound on loopback only.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StringBuilder received = new StringBuilder();
        // An array, so the handler lambda reads a status the test changes later.
        int[] status = {200};
        server.createContext("/", exchange -> {
            received.append(new String(exchange.getRequestBody().readAllBytes()));
            // The content length 2 matches the two bytes of ok.
            exchange.sendResponseHeaders(status[0], 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            assertTrue(new conHttp().SendWk());
            assertEquals("Dane do servera\n", received.toString());
            status[0] = 500;
            assertThrows(IOException.class, () -> new conHttp().SendWk());
        } finally {
            // Stopped in finally, so a failed assertion does not leave port 443 bound.
            server.stop(0);
        }
    }
}
