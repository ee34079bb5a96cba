/*
 * Runs KWApi's server-wide actions against the ReviewServer store: users, groups, roles and their
 * assignments, version and licenses, imports and tasks. Each test makes changes and reads them
 * back through the listing actions. The checks cover names matched case ignored, limits, removal,
 * and passwords that never show in answers.
 */
package com.cyrarex.kwjlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ServerActionsTest extends StandIn {

    @Test
    void usersAreCreatedSearchedAndDeleted() {
        // create_user answers only the name, so the password sent in the form does not appear in
        // the reply.
        assertEquals("[{\"name\":\"alice\"}]", api.create_user("alice", "s3cret").toString());
        api.create_user("Alfred", null);
        // Names containing "al", case ignored, match alice and Alfred, and the limit of 1 keeps
        // the first, alice.
        assertEquals("[{\"name\":\"alice\"}]", api.users("AL", "1").toString());
        assertEquals(2, api.users("al", null).size());
        assertFalse(api.users(null, null).toString().contains("s3cret"));

        api.delete_user("alice");
        // The second delete finds no alice, so it returns null with a 404 in errorMessage.
        assertNull(api.delete_user("alice"));
        assertEquals(404, api.errorMessage.get(0).getInt("status"));
        // The users list keeps insertion order, so Alfred follows kwuser from the data file once
        // alice is removed.
        assertEquals(List.of("kwuser", "Alfred"), names(api.users(null, null), "name"));
    }

    @Test
    void groupUsersAreReplacedWithRemoveAll() {
        api.create_group("devs", "alice,bob");
        // With remove_all true the list is emptied before carol is added. Without it dave is
        // appended, giving carol then dave.
        api.update_group("devs", "carol", "true");
        api.update_group("devs", "dave", null);
        assertEquals("[\"carol\",\"dave\"]", api.groups("dev", "true", null).get(0).getJSONArray("users").toString());
        // Unless list_users is true, groups answers only each group's name.
        assertFalse(api.groups(null, null, null).get(0).has("users"));
        api.delete_group("devs");
        assertTrue(api.groups(null, null, null).isEmpty());
    }

    @Test
    void rolePermissionsAreKeptAndReplaced() {
        api.create_role("reviewer", "none", null, null, "true", null, null, null, null, null, null, null, "all", "true", null, null);
        // The update is expected to change access_source_files to false, while create_project and
        // change_issue_status keep their values from create_role.
        api.update_role_permissions("reviewer", null, null, null, "false", null, null, null, null, null, null, null, null, null, null, null);
        // The search "view" matches reviewer because names are matched by containment.
        JSONObject role = api.roles("view").get(0);
        assertEquals(false, role.get("access_source_files"));
        assertEquals("none", role.getString("create_project"));
        assertEquals("all", role.getString("change_issue_status"));
        api.delete_role("reviewer");
        assertTrue(api.roles(null).isEmpty());
    }

    @Test
    void roleAssignmentsAreAddedAndRemoved() {
        api.create_role("reviewer", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        api.update_role_assignment("reviewer", "Jena", "alice", null, null);
        // An assignment holds only the account, group and project given, so bob's has no project.
        // The search "ALI" then matches only alice's account, case ignored.
        api.update_role_assignment("reviewer", null, "bob", "devs", null);
        assertEquals("[{\"project\":\"Jena\",\"account\":\"alice\"}]",
                api.role_assignments("ALI").get(0).getJSONArray("assignments").toString());
        // Removal drops the assignment equal to the one described, so alice's goes and bob's
        // stays.
        api.update_role_assignment("reviewer", "Jena", "alice", null, "true");
        assertEquals("[{\"account\":\"bob\",\"group\":\"devs\"}]",
                api.role_assignments(null).get(0).getJSONArray("assignments").toString());
    }

    @Test
    void versionAndLicenses() {
        assertEquals("1", api.version().get(0).getString("majorVersion"));
        // With no feature every license record is returned; the counts come from the data file.
        assertEquals(2, api.license_count(null).size());
        assertEquals(25, api.license_count("review").get(0).getInt("total"));
    }

    @Test
    void importsAreRecordedAsTasksWithoutThePassword() {
        // ReviewServer records each import as a task with only project, sourceURL and sourceAdmin,
        // so the password never enters the store.
        api.import_project("Lucene", "http://localhost:9090", "admin", "pw-secret");
        api.import_server_configuration("http://localhost:9090", "admin", "pw-secret");
        List<JSONObject> imports = api.import_status();
        assertEquals("import_project", imports.get(0).getString("what"));
        assertEquals("Lucene", imports.get(0).getString("project"));
        assertEquals("import_server_configuration", imports.get(1).getString("what"));
        assertFalse(imports.toString().contains("pw-secret"));
        // task_status lists every task, here the two imports.
        assertEquals(2, api.task_status().size());
    }
}
