package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Logs in and out of the running server as a client does. */
class LoginServiceTest {

	private final RunningServer server = RunningServer.get();

	/** Posts the credentials to the login path (relative to the API). */
	private HttpResponse<String> login(String path, String user, String password) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").POST(BodyPublishers
				.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")), null);
	}

	/**
	 * A user created with a password gets an access key for it; a wrong password is refused by both logins, and a
	 * password does not pass as basic credentials.
	 */
	@Test
	void wrongPasswordIsRefused() throws Exception {
		assertEquals(204, server.send(server.request("users/login-test-user").header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"firstName\":\"Lou\",\"password\":\"right-Pass1\"}")),
				"admin:" + server.adminKey).statusCode());

		assertEquals(400, login("auth/login/access-key", "login-test-user", "wrong-Pass1").statusCode());
		assertEquals(400, login("auth/login", "login-test-user", "wrong-Pass1").statusCode());
		assertEquals(400, login("auth/login", "no-such-login-user", "right-Pass1").statusCode());
		assertEquals(401, server.send(server.request("users/login-test-user"), "login-test-user:right-Pass1")
				.statusCode());

		String key = login("auth/login/access-key", "login-test-user", "right-Pass1").body();
		assertEquals(200, server.send(server.request("users/login-test-user"), "login-test-user:" + key).statusCode());
	}

	/** A session from a password login authenticates requests until the logout invalidates it. */
	@Test
	void logoutEndsSession() throws Exception {
		HttpResponse<String> login = login("auth/login", "admin", "admin");
		assertEquals(204, login.statusCode());
		String cookies = String.join("; ", login.headers().allValues("Set-Cookie").stream()
				.map(cookie -> cookie.substring(0, cookie.indexOf(';'))).toList());

		assertEquals(200, server.send(server.request("users/admin").header("Cookie", cookies), null).statusCode());
		assertEquals(303, server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "logout")))
				.header("Cookie", cookies), null).statusCode());
		assertEquals(401, server.send(server.request("users/admin").header("Cookie", cookies), null).statusCode());
	}
}
