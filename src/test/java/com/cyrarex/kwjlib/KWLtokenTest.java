package com.cyrarex.kwjlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KWLtokenTest extends StandIn {

    @TempDir
    Path dir;

    @Test
    void fileGivenToKWApiMatchesLocalhostTo127() throws Exception {
        Path file = Files.writeString(dir.resolve("ltoken"),
                "localhost;1;nobody;wrong\n127.0.0.1;" + server.port() + ";" + USER + ";" + TOKEN + "\n");
        KWApi fromFile = new KWApi(url, file.toString());

        assertEquals(1, fromFile.search("Jena", null, null, "1", null).size(), fromFile.errorMessage.toString());
        assertEquals(USER, fromFile.getlToken().getUser());
    }

    @Test
    void lookupFailuresReachErrorMessage() throws Exception {
        // The only line names port 1, so no line fits the server's port.
        Path file = Files.writeString(dir.resolve("ltoken"), "localhost;1;" + USER + ";" + TOKEN + "\n");
        KWApi noLine = new KWApi(url, file.toString());
        assertNull(noLine.search("Jena", null, null, null, null));
        assertEquals("Found no user entry for that URL", noLine.errorMessage.get(0).getString("message"));

        KWApi missing = new KWApi(url, dir.resolve("absent").toString());
        assertNull(missing.search("Jena", null, null, null, null));
        assertTrue(missing.errorMessage.get(0).getString("message").startsWith("Unable to read ltoken at"));
    }

    @Test
    void givenTokenReadsNoFile() {
        String userHome = System.getProperty("user.home");
        // With user.home at the empty temporary folder, a search that still succeeds cannot have
        // taken its credentials from a file there.
        System.setProperty("user.home", dir.toString());
        try {
            assertNotNull(api.search("Jena", null, null, null, null), api.errorMessage.toString());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
