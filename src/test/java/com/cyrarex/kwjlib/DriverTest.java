/*
 * Runs the command-line driver against the local ReviewServer that StandIn starts, and checks what
 * it prints. The test points user.home at a temporary folder holding an ltoken file, captures
 * System.out, and runs driver.main with the server URL. It then restores both and reads each
 * tab-indented line as one JSON issue. It expects one such line per data issue whose status is
 * Analyze or Fix, a matching "Response size=" line, and no ERROR text.
 */
package com.cyrarex.kwjlib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrarex.test.driver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverTest extends StandIn {

    @Test
    void printsTheAnalyzeAndFixIssuesOfJena(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve(".klocwork"));
        // The line reads host;port;user;token. The server takes a free port, so the port must come
        // from server.port() at run time.
        Files.writeString(home.resolve(".klocwork/ltoken"), "localhost;" + server.port() + ";" + USER + ";" + TOKEN + "\n");
        String userHome = System.getProperty("user.home");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("user.home", home.toString());
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            driver.main(new String[] {url});
        } finally {
            // Restoring in finally keeps a failed run from leaving System.out captured and
            // user.home pointed at the temporary folder for later tests.
            System.setOut(stdout);
            System.setProperty("user.home", userHome);
        }

        String output = printed.toString(UTF_8);
        List<String> statuses = output.lines().filter(line -> line.startsWith("\t"))
                .map(line -> new JSONObject(line.trim()).getString("status")).collect(Collectors.toList());
        long open = dataIssues().stream().map(issue -> issue.getString("status"))
                .filter(status -> status.equals("Analyze") || status.equals("Fix")).count();
        assertTrue(output.contains("Response size=" + open), output);
        assertEquals(open, statuses.size());
        assertTrue(statuses.stream().allMatch(status -> status.equals("Analyze") || status.equals("Fix")), output);
        assertFalse(output.contains("ERROR"), output);
    }
}
