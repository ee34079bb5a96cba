/*
 * Runs KWApi's project-level actions against the ReviewServer store and checks the records it
 * returns. StandIn reloads the store from the data file before each test. Inside a test, each call
 * changes the store left by the ones before it, so their order matters. assertRefused checks the
 * shape of a refusal: a null result, the expected HTTP status in the first errorMessage entry, and
 * a message that is not empty.
 */
package com.cyrarex.kwjlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProjectActionsTest extends StandIn {

    /**
     * It reads api.errorMessage, so it only fits calls made through api.
     */
    private void assertRefused(int status, List<JSONObject> answer) {
        assertNull(answer);
        assertEquals(status, api.errorMessage.get(0).getInt("status"), api.errorMessage.toString());
        assertFalse(api.errorMessage.get(0).getString("message").isEmpty());
    }

    @Test
    void projectsAndBuilds() {
        assertEquals(List.of("Jena"), names(api.projects(), "name"));
        // ReviewServer.set passes each form value through JSONObject.stringToValue, which reads
        // "True", case ignored, as the boolean true. So keepit comes back as a boolean, not text.
        assertEquals(true, api.update_build("Jena", "build_3", "build_4", "True").get(0).get("keepit"));
        api.delete_build("Jena", "build_1");
        // build_1 is gone and build_3 was renamed in place, so build_2 and build_4 remain in that
        // order.
        assertEquals(List.of("build_2", "build_4"), names(api.builds("Jena"), "name"));
        // build_4 exists after the rename, so renaming build_2 to it is refused by
        // ReviewServer.unused with 400.
        assertRefused(400, api.update_build("Jena", "build_2", "build_4", null));
        // build_1 was deleted above, so find refuses the lookup with 404.
        assertRefused(404, api.project_configuration("Jena", "build_1"));
        assertEquals("build_2", api.project_configuration("Jena", "build_2").get(0).getString("build"));

        // After the rename, calls naming Jena fail the project lookup with 404, as the builds call
        // below shows.
        api.update_project("Jena", "Jena2", "renamed", null, null, "5");
        JSONObject project = api.projects().get(0);
        assertEquals("Jena2", project.getString("name"));
        assertEquals("renamed", project.getString("description"));
        assertRefused(404, api.builds("Jena"));
        api.delete_project("Jena2");
        assertTrue(api.projects().isEmpty());
    }

    @Test
    void modulesAreCreatedUpdatedAndDeleted() {
        // A second create with the same name is refused by ReviewServer.unused with 400.
        api.create_module("Jena", "core", null, null, null, "bob", null, "jena-core/**", null);
        assertRefused(400, api.create_module("Jena", "core", null, null, null, null, null, "x", null));
        // The update renames core to jena-core and is expected to set deny_users to eve. paths
        // keeps its value from the create, because set writes only fields present in the form.
        api.update_module("Jena", "core", "jena-core", null, null, null, "eve", null, null, "rdf");
        JSONObject module = api.modules("Jena").get(0);
        assertEquals("jena-core", module.getString("name"));
        assertEquals("eve", module.getString("deny_users"));
        assertEquals("jena-core/**", module.getString("paths"));
        api.delete_module("Jena", "jena-core");
        assertTrue(api.modules("Jena").isEmpty());
        // Deleting a module that is gone is refused with 404 by find.
        assertRefused(404, api.delete_module("Jena", "jena-core"));
    }

    @Test
    void viewQueryAppliesToSearchAndReport() {
        // The view's query is added to the search query. Searching through the renamed view keeps
        // issues in state Fixed whose status does not start with Ignore, which leaves only Fix.
        api.create_view("Jena", "fixed", "state:Fixed", null, "true");
        api.update_view("Jena", "fixed", "open fixed", "state:Fixed -status:Ignore", null, null);
        assertEquals(List.of("Fix"), names(api.search("Jena", null, "open fixed", null, "true"), "status"));
        // The report groups by state through the same view and finds one row holding one issue.
        // With no y, data holds one count per row, not a nested array.
        assertEquals("[\"1\"]", api.report("Jena", null, null, "open fixed", "state", null, null, null, null).get(0).get("data").toString());
        api.delete_view("Jena", "open fixed");
        // Once the view is deleted, its lookup by name fails with 404, so the search itself is
        // refused.
        assertRefused(404, api.search("Jena", null, "open fixed", null, null));
    }

    @Test
    void defectTypesAndTaxonomies() {
        // The expected names come from the data file: two taxonomies, and one defect type under
        // Java Security.
        assertEquals(List.of("Java", "Java Security"), names(api.taxonomies("Jena"), "name"));
        assertEquals(List.of("SV.EXPOSE.RET"), names(api.defect_types("Jena", "Java Security"), "code"));
        api.update_defect_type("Jena", "ECC.EMPTY", "true", "2");
        // The third of all defect types is expected to be ECC.EMPTY. stringToValue stores "2" as
        // the number 2, which equals the Integer 2.
        JSONObject type = api.defect_types("Jena", null).get(2);
        assertEquals(true, type.get("enabled"));
        assertEquals(2, type.get("severity"));
        assertRefused(404, api.update_defect_type("Jena", "NO.SUCH", "false", null));
    }

    @Test
    void updateStatusThenIssueDetails() {
        // Ids 1 and 2 both exist, so updated counts 2. Each changed issue also gains a history
        // entry with the requesting user, the status and the comment.
        assertEquals(2, api.update_status("Jena", "1,2", "Ignore", "false positive", "bob", null).get(0).getInt("updated"));
        JSONObject issue = api.issue_details("Jena", "2", null).get(0);
        assertEquals("Ignore", issue.getString("status"));
        assertEquals("bob", issue.getString("owner"));
        // ReviewServer adds bug_tracker_id only when include_xsync is true, so these details lack
        // it, unlike the call below.
        assertFalse(issue.has("bug_tracker_id"));
        JSONObject change = issue.getJSONArray("history").getJSONObject(0);
        assertEquals(USER, change.getString("user"));
        assertEquals("false positive", change.getString("comment"));
        assertEquals("JENA-2041", api.issue_details("Jena", "2", "true").get(0).getString("bug_tracker_id"));

        // ReviewServer looks up every id before changing any. The missing id 99 therefore refuses
        // the whole call, and issue 3 keeps its status from the data file.
        assertRefused(404, api.update_status("Jena", "3,99", "Fix", null, null, null));
        assertEquals("Fix in Next Release", api.issue_details("Jena", "3", null).get(0).getString("status"));
    }

    @Test
    void newExistingFixedCountsMatchTheData() throws Exception {
        // Runs once counting every issue and once counting only issues whose status is Analyze or
        // Fix. The expected counts come from the data file, and the server's counts are compared
        // as text.
        for (boolean open : new boolean[] {false, true}) {
            JSONObject counts = api.getNewExistingFixedIssues("Jena", "build_3", open, null).get(0);
            for (String state : List.of("New", "Existing", "Fixed")) {
                long expected = dataIssues().stream().filter(issue -> issue.getString("state").equals(state)
                        && (!open || List.of("Analyze", "Fix").contains(issue.getString("status")))).count();
                assertEquals(String.valueOf(expected), counts.getString(state.toLowerCase()), open + " " + state);
            }
        }
        // -status:Fix drops Existing issues whose status starts with Fix. The columns follow the
        // order in which statuses first appear, and the single Existing row holds one Ignore and
        // one Analyze issue.
        JSONObject report = api.report("Jena", null, "state:Existing -status:Fix", null, "state", null, "status", null, null).get(0);
        assertEquals("Ignore", report.getJSONArray("columns").getJSONObject(0).getString("name"));
        assertEquals("Analyze", report.getJSONArray("columns").getJSONObject(1).getString("name"));
        assertEquals("[[\"1\",\"1\"]]", report.get("data").toString());
    }

    @Test
    void metricsByQueryAndAggregated() {
        // The query keeps metric records whose metric starts with LOC, cut to two. With aggregate
        // true, each distinct metric gets one record whose value is the sum of its records.
        assertEquals(List.of("1480", "960"), names(api.metrics("Jena", "metric:LOC", null, "2", null), "value"));
        assertEquals(List.of("2850", "286"), names(api.metrics("Jena", null, null, null, "true"), "value"));
    }

    @Test
    void churnsOfTheLatestBuilds() {
        // Each churn is the sum of a file's changed-line counts over its project's latest builds.
        // With no count given every build is summed, while "2" sums only the last two for
        // jena-core's files.
        assertEquals(List.of("140", "65", "11"), names(api.fchurns("Jena", null, null, null, null), "churn"));
        assertEquals(List.of("20", "3"), names(api.fchurns("Jena", null, null, "2", "jena-core"), "churn"));
    }
}
