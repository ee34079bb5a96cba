/*
 * Checks how KWApi reports failed requests to the local ReviewServer: a refused token, a wrong
 * path, a closed port, a blank argument, and a search over https. Most failing calls are expected
 * to return null with one JSON object in errorMessage. A blank project name instead returns null
 * with nothing recorded.
 */
package com.cyrarex.kwjlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kwserver.ReviewServer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KWRequestTest extends StandIn {

    @Test
    void refusedRequestMasksTheLtokenButItsLast5() {
        // ReviewServer.answer refuses with 401 any user and ltoken pair not in its users list. The
        // test then expects the query in the error to show only the token's last five characters
        // behind asterisks.
        KWApi wrong = new KWApi(url, USER, "wrong-token-12345");

        assertNull(wrong.search("Jena", null, null, null, null));
        JSONObject error = wrong.errorMessage.get(0);
        assertEquals(401, error.getInt("status"));
        assertTrue(error.getString("query").contains("&ltoken=************12345"), error.toString());
        assertFalse(error.getString("query").contains("wrong-token"));
    }

    @Test
    void errorStatusWithAnHtmlBodyStillGivesAnError() {
        // ReviewServer serves only the /review/api context, so a base URL ending in /elsewhere
        // gets the HTTP server's own 404 page instead of a JSON line. That error is expected under
        // code, not status.
        KWApi misplaced = new KWApi(url + "/elsewhere", USER, TOKEN);

        assertNull(misplaced.search("Jena", null, null, null, null));
        assertEquals(404, misplaced.errorMessage.get(0).getInt("code"));
    }

    @Test
    void closedPortGives999AndBlankArgumentSendsNothing() {
        // After stop nothing listens on the port. The blank project is expected to fail without a
        // request, leaving errorMessage empty, while the real search fails to connect and records
        // code 999.
        server.stop();

        assertNull(api.search("", null, null, null, null));
        assertTrue(api.errorMessage.isEmpty());
        assertNull(api.search("Jena", null, null, null, null));
        assertEquals(999, api.errorMessage.get(0).getInt("code"));
    }

    @Test
    void searchesOverHttps(@TempDir Path dir) throws Exception {
        String keystore = dir.resolve("server.p12").toString();
        // keytool from the running JDK makes a self-signed RSA key for localhost in a PKCS12 file.
        // The same file then serves as the server keystore and as the client trust store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "kw", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", keystore);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        ReviewServer https = new ReviewServer(0, DATA, keystore, "changeit");
        try {
            KWApi secure = new KWApi("https://localhost:" + https.port(), USER, TOKEN);
            assertEquals(dataIssues().size(), secure.search("Jena", null, null, null, null).size(), secure.errorMessage.toString());
        } finally {
            https.stop();
            // Clearing the trust-store properties keeps them from reaching later tests in the same
            // JVM.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
