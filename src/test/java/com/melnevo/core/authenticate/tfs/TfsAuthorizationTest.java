package com.melnevo.core.authenticate.tfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;

import local.ldap.LocalLdapServer;
import local.tfs.LocalTfsServer;

/**
 * Imports a group of the collection of the TFS stand-in into the running server, its members from the LDAP stand-in,
 * and synchronizes it.
 */
class TfsAuthorizationTest {

	/**
	 * With the LDAP server named as the server of its members, the import of a collection group imports its members,
	 * which then are members; the synchronization keeps those still in the group and removes one taken out of it. The
	 * group auto-completion lists the collection's groups.
	 */
	@Test
	void collectionGroupIsImportedWithMembersFromLdap() throws Exception {
		RunningServer server = RunningServer.get();
		Path folder = Files.createTempDirectory("ado");
		StringBuilder ldif = new StringBuilder("dn: dc=ado,dc=test\nobjectClass: domain\ndc: ado\n");
		for (String user : new String[] { "adoann", "adoben", "adocid" }) {
			ldif.append("\ndn: uid=" + user + ",dc=ado,dc=test\nobjectClass: inetOrgPerson\nuid: " + user + "\ncn: "
					+ user + "\ngivenName: " + user + "\nsn: Ado\nuserPassword: " + user + "-Pass1\n");
		}
		Files.writeString(folder.resolve("directory.ldif"), ldif);
		Path identities = Files.writeString(folder.resolve("identities.txt"), "Ado Developers: adoann, adoben\n"
				+ "Ado Testers: adocid\n");
		try (LocalLdapServer directory = LocalLdapServer.start(0, "cn=melnevo,dc=ado,dc=test:bind-Pass1",
				folder.resolve("directory.ldif").toFile());
				LocalTfsServer tfs = LocalTfsServer.start(0, "ado-token", folder, identities)) {
			assertEquals(204, put(server, "options/server/auth.ldap.server%2Fadoldap", "{\"url\":\"" + directory
					.getUrl() + "\",\"bindDn\":\"cn=melnevo,dc=ado,dc=test\",\"bindPassword\":\"bind-Pass1\","
					+ "\"userSearchBase\":\"dc=ado,dc=test\",\"groupSearchBase\":\"dc=ado,dc=test\"}").statusCode());
			assertEquals(204, server.send(server.request("external-credentials").header("Content-Type",
					"application/json").POST(BodyPublishers.ofString("{\"credentialsName\":\"ado-identities\",\"uri\":\""
							+ tfs.getCollectionUrl() + "\",\"username\":\"\",\"password\":\"ado-token\","
							+ "\"connectorTypeInfo\":{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":"
							+ "\"TFS\"}}")), "admin:" + server.adminKey).statusCode());
			assertEquals(204, put(server, "options/server/auth.tfs.server%2Fado", "{\"accountName\":\"ado-identities\","
					+ "\"userDelegateServers\":\"LDAP:adoldap\"}").statusCode());

			assertEquals("[\"Ado Developers\"]", older(server, "group-auto-completion?input=developers").body());
			HttpResponse<String> imported = older(server, "import-group?group=Ado%20Developers");
			assertEquals("[\"adoann\",\"adoben\"]", imported.body());
			assertInGroup(server, "adoann", true);
			assertInGroup(server, "adoben", true);

			Files.writeString(identities, "Ado Developers: adoann\nAdo Testers: adocid, adoben\n");
			assertEquals(200, older(server, "synchronize-groups?group=Ado%20Developers").statusCode());
			ServerJobs.run(null, TfsAuthorizationSynchronizeTriggerManual.class);
			assertInGroup(server, "adoann", true);
			assertInGroup(server, "adoben", false);
		}
	}

	/** Asserts that the user (imported from LDAP) is or is not a member of the imported group. */
	private static void assertInGroup(RunningServer server, String user, boolean member) throws Exception {
		String read = server.getAsAdmin("users/" + user).body();
		assertTrue(read.contains("\"authenticator\":\"LDAP:adoldap\"") && read.contains("Ado Developers") == member,
				read);
	}

	/** Calls a service of the older framework for the server "ado". */
	private static HttpResponse<String> older(RunningServer server, String path) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path
				+ "&server-name=ado&server-type=tfs")).header("Accept", "application/json"),
				"admin:" + server.adminKey);
	}

	private static HttpResponse<String> put(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").PUT(BodyPublishers
				.ofString(json)), "admin:" + server.adminKey);
	}
}
