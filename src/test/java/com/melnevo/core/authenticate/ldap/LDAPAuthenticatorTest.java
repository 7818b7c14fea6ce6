package com.melnevo.core.authenticate.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.AuditLogLines;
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

			assertEquals(400, login(server, "ada", "bob-Pass1").statusCode());
			HttpResponse<String> login = login(server, "ada", "ada-Pass1");
			assertEquals(200, login.statusCode(), login.body());
			assertEquals(200, server.send(server.request("users/ada"), "ada:" + login.body()).statusCode());
		}
	}

	/**
	 * The import of a group listing a local user leaves that user's names and password as they were and audits the
	 * refusal; the group's other users are imported, one imported from the server before (and so updated).
	 */
	@Test
	void importedLdapGroupLeavesLocalUserOfSameName() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		try (LocalLdapServer directory = LocalLdapServer.start(0, "cn=melnevo,dc=example,dc=com:bind-Pass1",
				new File("src/test/resources/local/ldap/directory.ldif"))) {
			assertEquals(204, setServer(server, directory, "bind-Pass1").statusCode());
			assertEquals(200, server.send(older(server, "import-user?server-name=corp&server-type=ldap&user=dora"),
					admin).statusCode());
			assertEquals(204, server.send(server.request("users/cleo").header("Content-Type", "application/json")
					.PUT(BodyPublishers.ofString("{\"firstName\":\"Local\",\"password\":\"local-Pass1\"}")), admin)
					.statusCode());
			try (AuditLogLines audit = new AuditLogLines()) {
				HttpResponse<String> imported = server.send(older(server,
						"import-group?server-name=corp&server-type=ldap&group=auditors"), admin);
				assertEquals(200, imported.statusCode(), imported.body());
				assertEquals(List.of("Refused to overwrite existing user cleo (authentication source 'HashedStored:') "
						+ "during synchronization from 'LDAP:corp' (acting user: admin) [admin]"), audit.lines);
			}
			String cleo = server.getAsAdmin("users/cleo").body();
			assertTrue(cleo.contains("\"authenticator\":\"HashedStored:\"") && cleo.contains("\"firstName\":\"Local\"")
					&& !cleo.contains("auditors"), cleo);
			assertEquals(200, login(server, "cleo", "local-Pass1").statusCode());
			assertEquals(400, login(server, "cleo", "cleo-Pass1").statusCode());
			for (String user : new String[] { "dora", "eve" }) {
				String read = server.getAsAdmin("users/" + user).body();
				assertTrue(read.contains("\"authenticator\":\"LDAP:corp\"") && read.contains("auditors"), read);
			}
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

	/** Asks for an access key of the user with the password. */
	private static HttpResponse<String> login(RunningServer server, String user, String password) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")),
				null);
	}
}
