package com.melnevo.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.AuditLogLines;
import com.melnevo.ui.RunningServer;

/** Users without user roles use their own user; basic roles on users are assigned as the role service lists them. */
class UserServiceTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * A user changes her own password (not with a wrong old one), edits and lists her own user but not another one;
	 * global ownership of users, assigned under the name the role service lists, lets her read another user and
	 * delete two users given as comma separated list.
	 */
	@Test
	void ownUserAndOwnerRoleOnUsers() throws Exception {
		String admin = "admin:" + server.adminKey;
		for (String user : new String[] { "own-nora", "own-other", "own-d4", "own-d5" }) {
			assertEquals(204, put("users/" + user, "{\"password\":\"old-Pass1\"}", admin).statusCode());
		}
		String nora = "own-nora:" + login("own-nora", "old-Pass1").body();

		assertEquals(400, put("authentication/own-nora", "{\"username\":\"own-nora\",\"oldPassword\":\"wrong-Pass1\","
				+ "\"newPassword\":\"new-Pass1\"}", nora).statusCode());
		HttpResponse<String> changed = put("authentication/own-nora", "{\"username\":\"own-nora\",\"oldPassword\":"
				+ "\"old-Pass1\",\"newPassword\":\"new-Pass1\"}", nora);
		assertEquals(204, changed.statusCode(), changed.body());
		assertEquals(400, login("own-nora", "old-Pass1").statusCode());
		nora = "own-nora:" + login("own-nora", "new-Pass1").body();
		assertEquals(204, put("users/own-nora", "{\"firstName\":\"Nora\"}", nora).statusCode());
		assertEquals(403, put("users/own-other", "{\"firstName\":\"Other\"}", nora).statusCode());
		String users = server.send(server.request("users"), nora).body();
		assertTrue(users.contains("\"own-nora\"") && !users.contains("own-other"), users);
		assertEquals(403, server.send(server.request("users/own-other"), nora).statusCode());

		String roles = server.getAsAdmin("roles/basic-role-assignments/own-other?permission-scope=USERS").body();
		assertTrue(roles.contains("\"readableName\":\"Owner\""), roles);
		assertEquals(204, server.send(server.request("roles/basic-role-assignments?permission-scope=USERS")
				.header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"additions\":[{"
						+ "\"subjectType\":\"USER\",\"subjectId\":\"own-nora\",\"roleName\":\"Owner\"}],"
						+ "\"removals\":[]}")), admin).statusCode());
		assertEquals(200, server.send(server.request("users/own-other"), nora).statusCode());
		HttpResponse<String> deleted = server.send(server.request("users/own-d4,own-d5").DELETE(), nora);
		assertTrue(deleted.statusCode() < 300 && deleted.body().isEmpty(), deleted.statusCode() + deleted.body());
		users = server.getAsAdmin("users").body();
		assertFalse(users.contains("own-d4") || users.contains("own-d5"), users);
	}

	/** A user may not edit, nor create access keys for, another user whose name differs from hers only in case. */
	@Test
	void userNameOfOtherCaseIsNotOwnUser() throws Exception {
		String admin = "admin:" + server.adminKey;
		for (String user : new String[] { "case-kim", "Case-Kim" }) {
			assertEquals(204, put("users/" + user, "{\"password\":\"old-Pass1\"}", admin).statusCode());
		}
		String kim = "case-kim:" + login("case-kim", "old-Pass1").body();
		assertEquals(403, put("users/Case-Kim", "{\"firstName\":\"Other\"}", kim).statusCode());
		assertEquals(403, server.send(server.request("users/Case-Kim/access-key").POST(BodyPublishers.noBody()), kim)
				.statusCode());
	}

	/** Creating a user in a group, taking it out of the group and deleting the user are audited. */
	@Test
	void userAndMembershipChangesAreAudited() throws Exception {
		String admin = "admin:" + server.adminKey;
		try (AuditLogLines audit = new AuditLogLines()) {
			assertEquals(204, put("users/audit-ua", "{\"password\":\"old-Pass1\",\"groups\":[\"Administrators\"]}",
					admin).statusCode());
			assertEquals(204, put("users/audit-ua", "{\"groups\":[]}", admin).statusCode());
			assertTrue(server.send(server.request("users/audit-ua").DELETE(), admin).statusCode() < 300);
			assertEquals(List.of("Added user audit-ua to group Administrators (acting user: admin) [admin]",
					"Created user audit-ua (acting user: admin) [admin]",
					"Removed user audit-ua from group Administrators (acting user: admin) [admin]",
					"Deleted user audit-ua (acting user: admin) [admin]"),
					audit.lines.stream().filter(line -> line.contains("audit-ua")).toList());
		}
	}

	/**
	 * A user without permissions is refused the creation of a user, a global role assignment and the creation of a
	 * project; the first two refusals are audited, the last (a permission not logged) is not.
	 */
	@Test
	void refusedChecksOfLoggedPermissionsAreAudited() throws Exception {
		assertEquals(204, put("users/refused-ria", "{\"password\":\"old-Pass1\"}", "admin:" + server.adminKey)
				.statusCode());
		String ria = "refused-ria:" + login("refused-ria", "old-Pass1").body();
		try (AuditLogLines audit = new AuditLogLines()) {
			assertEquals(403, put("users/refused-new", "{\"password\":\"old-Pass1\"}", ria).statusCode());
			for (String path : new String[] { "roles/global-role-assignments", "projects" }) {
				assertEquals(403, server.send(server.request(path).header("Content-Type", "application/json")
						.POST(BodyPublishers.ofString("{}")), ria).statusCode());
			}
			assertEquals(List.of("Permission denied for user refused-ria! Required: Create Users (acting user: "
					+ "refused-ria) [refused-ria]", "Permission denied for user refused-ria! Required: Assign Global "
					+ "Roles (acting user: refused-ria) [refused-ria]"), audit.lines);
		}
	}

	/**
	 * Through the legacy API (switched on), a comma separated list of users is deleted name by name: by the
	 * administrator, and by a user who owns each listed user; a list holding a user she doesn't own is refused as a
	 * whole.
	 */
	@Test
	void legacyDeleteOfUserList() throws Exception {
		String admin = "admin:" + server.adminKey;
		for (String user : new String[] { "leg-ann", "leg-x1", "leg-x2", "leg-x3", "leg-x4", "leg-x5" }) {
			assertEquals(204, put("users/" + user, "{\"password\":\"old-Pass1\"}", admin).statusCode());
		}
		for (String user : new String[] { "leg-x1", "leg-x2" }) {
			assertEquals(204, server.send(server.request("roles/basic-role-assignments/" + user + "?permission-scope="
					+ "USERS").header("Content-Type", "application/json").POST(BodyPublishers.ofString("{\"additions\":"
					+ "[{\"subjectType\":\"USER\",\"subjectId\":\"leg-ann\",\"roleName\":\"Owner\"}],"
					+ "\"removals\":[]}")), admin).statusCode());
		}
		String ann = "leg-ann:" + login("leg-ann", "old-Pass1").body();
		assertEquals("200 success", legacyDelete("leg-x3,leg-x4", admin));
		assertEquals(403, Integer.parseInt(legacyDelete("leg-x1,leg-x5", ann).substring(0, 3)));
		// leg-x1 is still there
		assertEquals("200 success", legacyDelete("leg-x1,leg-x2", ann));
		String users = server.getAsAdmin("users").body();
		assertTrue(users.contains("leg-x5") && !users.matches("(?s).*leg-x[1-4].*"), users);
	}

	/** Deletes the users through the legacy service; returns the status code and the answer. */
	private String legacyDelete(String users, String credentials) throws Exception {
		HttpResponse<String> response = server.send(HttpRequest.newBuilder(URI.create(server.api + "../users/" + users)
				.normalize()).DELETE(), credentials);
		return response.statusCode() + " " + response.body();
	}

	private HttpResponse<String> put(String path, String json, String credentials) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString(json)), credentials);
	}

	/** Logs the user in with the password, asking for an access key; the answer's body is the key. */
	private HttpResponse<String> login(String userName, String password) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"" + userName + "\",\"password\":\"" + password
						+ "\"}")), null);
	}
}
