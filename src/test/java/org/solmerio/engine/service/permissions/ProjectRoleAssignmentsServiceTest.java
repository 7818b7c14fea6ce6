/*
 * Assigns project and global roles through the role-assignment services of the running server. The
 * first test creates two projects and a user with an access key, then grants Observer on one
 * project. It checks the user's reads and project list against the two projects before and after
 * the grant. The second test posts one addition to each of the two assignment services and
 * compares the resulting audit log lines.
 */
package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.AuditLogLines;
import com.melnevo.ui.RunningServer;

/** Assigns project roles through the running server and checks what the user may then read. */
class ProjectRoleAssignmentsServiceTest {

	/** A user with a role on one project reads that project, and neither reads nor lists the other one. */
	@Test
	void roleOnOneProjectGrantsOnlyThatProject() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		// The second project is created only to show what the role does not grant.
		for (String project : new String[] { "roles-test-granted", "roles-test-other" }) {
			HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
					"application/json").POST(BodyPublishers.ofString("{\"name\":\"" + project + "\",\"publicIds\":[\""
							+ project + "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
					admin);
			assertEquals(201, created.statusCode(), created.body());
		}
		assertEquals(204, server.send(server.request("users/roles-test-user").header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"firstName\":\"Ro\",\"password\":\"role-Pass1\"}")), admin)
				.statusCode());
		// The answer's body is the new access key, used as the password in the user's credentials.
		String key = server.send(server.request("users/roles-test-user/access-key").POST(BodyPublishers.noBody()),
				admin).body();
		String user = "roles-test-user:" + key;
		// Before any assignment the user is refused even the project that will be granted.
		assertEquals(403, server.send(server.request("projects/roles-test-granted"), user).statusCode());

		// The change lists additions and removals. Here it adds one user role and removes nothing.
		assertEquals(204, server.send(server.request("roles/project-role-assignments/roles-test-granted")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"additions\":[{"
						+ "\"subjectType\":\"USER\",\"subjectId\":\"roles-test-user\",\"roleName\":\"Observer\"}],"
						+ "\"removals\":[]}")), admin).statusCode());

		assertEquals(200, server.send(server.request("projects/roles-test-granted"), user).statusCode());
		assertEquals(403, server.send(server.request("projects/roles-test-other"), user).statusCode());
		// The project list is filtered by the user's roles, so it holds the granted project and
		// not the other one.
		String visible = server.send(server.request("projects"), user).body();
		assertTrue(visible.contains("roles-test-granted"), visible);
		assertFalse(visible.contains("roles-test-other"), visible);
	}

	/** Changes of the global role assignments and of the project role assignments on all projects are audited. */
	@Test
	void assignmentChangesAreAudited() throws Exception {
		RunningServer server = RunningServer.get();
		// The role name is filled into %s for each service by `formatted`.
		String change = "{\"additions\":[{\"subjectType\":\"USER\",\"subjectId\":\"roles-audit-user\",\"roleName\":"
				+ "\"%s\"}],\"removals\":[]}";
		// The audit lines are read inside the try, while the `AuditLogLines` instance is still
		// open.
		try (AuditLogLines audit = new AuditLogLines()) {
			// The project path has no project id, which the audit log reports as a change on all
			// projects.
			for (String[] pathAndRole : new String[][] { { "global-role-assignments", "Monitoring System User" },
					{ "project-role-assignments", "Observer" } }) {
				assertEquals(204, server.send(server.request("roles/" + pathAndRole[0]).header("Content-Type",
						"application/json").POST(BodyPublishers.ofString(change.formatted(pathAndRole[1]))),
						"admin:" + server.adminKey).statusCode());
			}
			// Only lines mentioning "role assignments" are compared, in posting order, so other
			// audit entries do not matter.
			assertEquals(List.of("Changed global role assignments: added [USER:roles-audit-user=Monitoring System "
					+ "User], removed [] (acting user: admin) [admin]", "Changed project role assignments on all "
					+ "projects: added [USER:roles-audit-user=Observer], removed [] (acting user: admin) [admin]"),
					audit.lines.stream().filter(line -> line.contains("role assignments")).toList());
		}
	}
}
