package com.cyrarex.kwjlib;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kwserver.ReviewServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the Review server stand-in on a free port before each test, with a fresh store.
 */
abstract class StandIn {

    static final String DATA = "stubs/kwserver/data.json";
    static final String USER = "kwuser";
    static final String TOKEN = "9c4e1f0a7b3d5e8f2a6c0b9d4e7f1a3c5b8d0e2f4a6c8b1d3e5f7a9c0b2d4e6f";

    ReviewServer server;
    String url;
    KWApi api;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port. The store is re-read from the data file for each test, so
        // changes made by one test never reach another.
        server = new ReviewServer(0, DATA, null, null);
        url = "http://localhost:" + server.port();
        // A new KWApi per test, so errorMessage starts empty.
        api = new KWApi(url, USER, TOKEN);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** The values of the field in each record, as text. */
    static List<String> names(List<JSONObject> records, String field) {
        // String.valueOf makes numbers and booleans compare as text.
        return records.stream().map(record -> String.valueOf(record.get(field))).collect(Collectors.toList());
    }

    /** The issues of Jena as the data file holds them. */
    static List<JSONObject> dataIssues() throws Exception {
        List<JSONObject> issues = new ArrayList<>();
        // The first project in the data file is taken to be Jena.
        new JSONObject(Files.readString(Path.of(DATA))).getJSONArray("projects").getJSONObject(0)
                .getJSONArray("issues").forEach(issue -> issues.add((JSONObject) issue));
        return issues;
    }
}
