package com.melnevo.core.authenticate.crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

import local.crowd.LocalCrowdServer;

/** Users of the Crowd stand-in log in to the running server and are synchronized from it. */
class CrowdAuthenticatorTest {

	/**
	 * A user of Crowd server "crowd9" logs in with his Crowd password and not with another; synchronizing that server's
	 * users fills his names and mail and leaves a user of server "eu-crowd9" and a local user, both also on "crowd9",
	 * as they were.
	 */
	@Test
	void crowdUserLogsInAndIsSynchronized() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		try (LocalCrowdServer crowd = LocalCrowdServer.start(0, "melnevo:app-Pass1",
				List.of("crowdkim:kim-Pass1:Kim:Klee:kim@example.com", "crowddirk:dirk-Pass1:Dirk:Dorn:dirk@example.com",
						"crowdlou:lou-Pass1:Lou:Lind:lou@example.com"))) {
			assertEquals(204, put(server, "options/server/auth.crowd.server%2Fcrowd9", "{\"url\":\"" + crowd.getUrl()
					+ "\",\"applicationName\":\"melnevo\",\"applicationPassword\":\"app-Pass1\"}").statusCode());
			assertEquals(204, put(server, "users/crowdkim", "{\"authenticator\":\"Crowd:crowd9\"}").statusCode());
			assertEquals(204, put(server, "users/crowddirk", "{\"authenticator\":\"Crowd:eu-crowd9\"}").statusCode());
			assertEquals(204, put(server, "users/crowdlou", "{\"firstName\":\"Local\",\"password\":\"local-Pass1\"}")
					.statusCode());

			assertEquals(400, login(server, "crowdkim", "dirk-Pass1").statusCode());
			assertEquals(200, login(server, "crowdkim", "kim-Pass1").statusCode());

			HttpResponse<String> synchronized_ = server.send(HttpRequest.newBuilder(URI.create(server.api.replace(
					"api/", "") + "synchronize-users?server-name=crowd9&server-type=crowd")), admin);
			assertEquals(200, synchronized_.statusCode(), synchronized_.body());
			String kim = server.getAsAdmin("users/crowdkim").body();
			assertTrue(kim.contains("\"firstName\":\"Kim\",\"lastName\":\"Klee\",\"emailAddress\":"
					+ "\"kim@example.com\",\"authenticator\":\"Crowd:crowd9\""), kim);
			String dirk = server.getAsAdmin("users/crowddirk").body();
			assertTrue(dirk.contains("\"authenticator\":\"Crowd:eu-crowd9\"") && !dirk.contains("Dirk"), dirk);
			String lou = server.getAsAdmin("users/crowdlou").body();
			assertTrue(lou.contains("\"authenticator\":\"HashedStored:\"") && lou.contains("\"firstName\":\"Local\""),
					lou);
		}
	}

	private static HttpResponse<String> put(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").PUT(BodyPublishers
				.ofString(json)), "admin:" + server.adminKey);
	}

	/** Asks for an access key of the user with the password. */
	private static HttpResponse<String> login(RunningServer server, String user, String password) throws Exception {
		return server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}")),
				null);
	}
}
