/*
 * Checks login through AppleConnect for a user imported from LDAP, with a local LDAP server and a
 * local AppleConnect server. The test imports the user, configures the AppleConnect option, and
 * then logs in, checks the session, logs out and tries unknown and refused cookies. login sends
 * the acack cookie to the authenticate endpoint and turns the Set-Cookie headers into a Cookie
 * header for later requests.
 */
package com.melnevo.service.authenticate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

import local.appleconnect.LocalAppleConnectServer;
import local.ldap.LocalLdapServer;

/** Logs a user imported from LDAP with his Directory Services ID in through AppleConnect. */
class AppleConnectAuthenticationServiceTest {

	private final RunningServer server = RunningServer.get();

	/**
	 * A valid cookie of the imported user's person id gets a session and the redirect to the target, also after his
	 * first name was changed; an unknown person answers 404, a refused cookie 400; the logout ends the session.
	 */
	@Test
	void importedUserLogsInThroughAppleConnect() throws Exception {
		String admin = "admin:" + server.adminKey;
		// The AppleConnect server maps each cookie value to a person id and a name; a cookie
		// missing from that list is the refused case.
		try (LocalLdapServer directory = LocalLdapServer.start(0, "cn=melnevo,dc=example,dc=com:bind-Pass1",
				new File("src/test/resources/local/ldap/directory.ldif"));
				LocalAppleConnectServer appleConnect = LocalAppleConnectServer.start(0, "app-Pass1",
						List.of("finn-cookie=1001:finn", "nobody-cookie=9999:nobody"))) {
			// directoryServicesIdAttribute names employeeNumber as the LDAP attribute that holds
			// the user's Directory Services ID.
			putOption("auth.ldap.server%2Fappledir", "{\"url\":\"" + directory.getUrl() + "\",\"bindDn\":\"cn=melnevo,"
					+ "dc=example,dc=com\",\"bindPassword\":\"bind-Pass1\",\"userSearchBase\":\"ou=people,dc=example,"
					+ "dc=com\",\"groupSearchBase\":\"ou=groups,dc=example,dc=com\",\"directoryServicesIdAttribute\":"
					+ "\"employeeNumber\"}");
			// import-user sits beside the API root, so "api/" is replaced in the base URL.
			assertEquals(200, server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/",
					"import-user?server-name=appledir&server-type=ldap&user=finn"))), admin).statusCode());
			putOption("auth.apple-connect%2Fac-test", "{\"applicationId\":\"##test-mode##\",\"applicationIdKey\":\""
					+ appleConnect.getBaseUrl() + "\",\"applicationAdminPassword\":\"app-Pass1\"}");

			// The returned cookies must authorise the user's own resource until the logout.
			String session = login("finn-cookie", 303);
			assertEquals(200, server.send(server.request("users/finn").header("Cookie", session), null).statusCode());
			HttpResponse<String> logout = server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/",
					"logout"))).header("Cookie", session), null);
			assertEquals(303, logout.statusCode());
			// The logout overwrites the acack cookie with the value "removed", and the old session
			// then answers 401.
			assertTrue(logout.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("acack=removed")));
			assertEquals(401, server.send(server.request("users/finn").header("Cookie", session), null).statusCode());
			// nobody-cookie maps to a person no imported user has (404); expired-cookie is not on
			// the server's list (400).
			login("nobody-cookie", 404);
			login("expired-cookie", 400);

			// After the first name changes, login still succeeds.
			assertEquals(204, server.send(server.request("users/finn").header("Content-Type", "application/json")
					.PUT(BodyPublishers.ofString("{\"firstName\":\"Finnegan\"}")), admin).statusCode());
			login("finn-cookie", 303);
		}
	}

	/** Logs in with the AppleConnect cookie, expects the status and returns the session's cookies. */
	private String login(String cookie, int status) throws Exception {
		HttpResponse<String> login = server.send(server.request(
				"auth/apple-connect/authenticate?name=ac-test&redirection-target=%2Fproject%2Fshop").header("Cookie",
						"acack=" + cookie), null);
		assertEquals(status, login.statusCode(), login.body());
		// Only a successful login redirects, so the Location header is checked for 303 alone.
		if (status == 303) {
			assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/project/shop"));
		}
		// Keeps each cookie's name=value before its first ';' and joins them in the form of a
		// Cookie header.
		return String.join("; ", login.headers().allValues("Set-Cookie").stream()
				.map(setCookie -> setCookie.substring(0, setCookie.indexOf(';'))).toList());
	}

	/** Stores the server option as the administrator. */
	private void putOption(String id, String json) throws Exception {
		// Server options are stored as the administrator and must answer 204.
		assertEquals(204, server.send(server.request("options/server/" + id).header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString(json)), "admin:" + server.adminKey).statusCode());
	}
}
