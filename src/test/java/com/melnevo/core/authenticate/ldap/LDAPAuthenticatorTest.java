package com.melnevo.core.authenticate.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Logs a user of an in-memory LDAP directory into the running server, configured through its server option. */
class LDAPAuthenticatorTest {

	/**
	 * With the directory set up as LDAP server option, a user whose authenticator names that server logs in with the
	 * password of the directory, and not with another one.
	 */
	@Test
	void ldapUserLogsIn() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(
				InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		directory.add("dn: uid=ldap-test-user,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson",
				"uid: ldap-test-user", "cn: Lena Ldap", "givenName: Lena", "sn: Ldap", "userPassword: ldap-Pass1");
		directory.startListening();
		try {
			RunningServer server = RunningServer.get();
			String admin = "admin:" + server.adminKey;
			assertEquals(204, server.send(server.request("options/server/auth.ldap.server%2Fldap-test-directory")
					.header("Content-Type", "application/json")
					.PUT(BodyPublishers.ofString("{\"url\":\"ldap://localhost:" + directory.getListenPort()
							+ "\",\"userSearchBase\":\"ou=people,dc=example,dc=com\"}")), admin).statusCode());
			assertEquals(204, server.send(server.request("users/ldap-test-user").header("Content-Type", "application/json")
					.PUT(BodyPublishers.ofString("{\"authenticator\":\"LDAP:ldap-test-directory\"}")), admin)
					.statusCode());

			assertEquals(400, login(server, "ldap-Pass2").statusCode());
			HttpResponse<String> login = login(server, "ldap-Pass1");
			assertEquals(200, login.statusCode(), login.body());
			assertEquals(200, server.send(server.request("users/ldap-test-user"), "ldap-test-user:" + login.body())
					.statusCode());
		} finally {
			directory.shutDown(true);
		}
	}

	/** Asks for an access key of the LDAP user with the password. */
	private static HttpResponse<String> login(RunningServer server, String password) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"ldap-test-user\",\"password\":\"" + password + "\"}")),
				null);
	}
}
