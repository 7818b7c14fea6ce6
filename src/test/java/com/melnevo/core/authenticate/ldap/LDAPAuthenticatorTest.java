package com.melnevo.core.authenticate.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

import local.ldap.LocalLdapServer;

/** Imports a group of the LDAP stand-in's directory into the running server, whose users then log in. */
class LDAPAuthenticatorTest {

	/**
	 * With a wrong bind password the import of the group fails; with the right one, the group and its two users are
	 * imported, and a user logs in with the password of the directory, and not with another one.
	 */
	@Test
	void importedLdapGroupsUsersLogIn() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		try (LocalLdapServer directory = LocalLdapServer.start(0, "cn=melnevo,dc=example,dc=com:bind-Pass1",
				new File("src/test/resources/local/ldap/directory.ldif"))) {
			assertEquals(204, setServer(server, directory, "wrong").statusCode());
			String importGroup = "import-group?server-name=corp&server-type=ldap&group=developers";
			assertEquals(500, server.send(older(server, importGroup), admin).statusCode());

			assertEquals(204, setServer(server, directory, "bind-Pass1").statusCode());
			HttpResponse<String> imported = server.send(older(server, importGroup), admin);
			assertEquals(200, imported.statusCode(), imported.body());
			String users = server.getAsAdmin("users").body();
			assertTrue(users.contains("\"emailAddress\":\"ada@example.com\",\"firstName\":\"Ada\",\"groupIds\":"
					+ "[\"developers\"]") && users.contains("\"firstName\":\"Bob\",\"groupIds\":[\"developers\"]"), users);
			assertTrue(server.getAsAdmin("user-groups/find?token=dev").body().contains("\"developers\""));

			assertEquals(400, login(server, "bob-Pass1").statusCode());
			HttpResponse<String> login = login(server, "ada-Pass1");
			assertEquals(200, login.statusCode(), login.body());
			assertEquals(200, server.send(server.request("users/ada"), "ada:" + login.body()).statusCode());
		}
	}

	/** Sets the directory as LDAP server "corp" with the given bind password. */
	private static HttpResponse<String> setServer(RunningServer server, LocalLdapServer directory, String password)
			throws Exception {
		return server.send(server.request("options/server/auth.ldap.server%2Fcorp").header("Content-Type",
				"application/json").PUT(BodyPublishers.ofString("{\"url\":\"" + directory.getUrl() + "\",\"bindDn\":"
						+ "\"cn=melnevo,dc=example,dc=com\",\"bindPassword\":\"" + password + "\",\"userSearchBase\":"
						+ "\"ou=people,dc=example,dc=com\",\"groupSearchBase\":\"ou=groups,dc=example,dc=com\"}")),
				"admin:" + server.adminKey);
	}

	/** Returns a request to a service of the older framework. */
	private static HttpRequest.Builder older(RunningServer server, String path) {
		return HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path));
	}

	/** Asks for an access key of the LDAP user ada with the password. */
	private static HttpResponse<String> login(RunningServer server, String password) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"ada\",\"password\":\"" + password + "\"}")), null);
	}
}
