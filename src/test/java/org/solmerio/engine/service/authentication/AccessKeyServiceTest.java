package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Generates and revokes access keys through the running server. */
class AccessKeyServiceTest {

	/**
	 * An access key that the administrator generates for a user authenticates that user's requests (not another
	 * user's), and no longer does once it is revoked.
	 */
	@Test
	void accessKeyAuthenticatesRequest() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		assertEquals(204, server.send(server.request("users/access-key-test-user")
				.header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"firstName\":\"Kai\",\"password\":\"key-Pass1\"}")), admin).statusCode());

		String key = server.send(server.request("users/access-key-test-user/access-key")
				.POST(BodyPublishers.noBody()), admin).body();
		assertEquals(200, server.send(server.request("users/access-key-test-user"), "access-key-test-user:" + key)
				.statusCode());
		assertEquals(401, server.send(server.request("users/access-key-test-user"), "admin:" + key).statusCode());

		Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"")
				.matcher(server.getAsAdmin("users/access-key-test-user/access-key").body());
		assertTrue(id.find());
		assertEquals(204, server.send(server.request("users/access-key-test-user/access-key?keys=" + id.group(1))
				.DELETE(), admin).statusCode());
		assertEquals(401, server.send(server.request("users/access-key-test-user"), "access-key-test-user:" + key)
				.statusCode());
	}

	/** The access keys of a deleted user do not authenticate a new user of the same name, whose own new key does. */
	@Test
	void deletedUsersKeyFailsForNewUserOfSameName() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		String oldKey = createUserWithKey(server, "key-deleted-user");
		assertEquals(200, server.send(server.request("users/key-deleted-user").DELETE(), admin).statusCode());
		String newKey = createUserWithKey(server, "key-deleted-user");
		assertEquals(401, server.send(server.request("users/key-deleted-user"), "key-deleted-user:" + oldKey)
				.statusCode());
		assertEquals(200, server.send(server.request("users/key-deleted-user"), "key-deleted-user:" + newKey)
				.statusCode());
	}

	/** Creates the user (as admin) and returns a new access key of it. */
	private static String createUserWithKey(RunningServer server, String username) throws Exception {
		String admin = "admin:" + server.adminKey;
		assertEquals(204, server.send(server.request("users/" + username).header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"password\":\"key-Pass1\"}")), admin).statusCode());
		return server.send(server.request("users/" + username + "/access-key").POST(BodyPublishers.noBody()), admin)
				.body();
	}
}
