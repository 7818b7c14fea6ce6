package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.authenticate.melnevo.hashing.WrappedHashStrategy;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.ui.RunningServer;

import local.oidc.LocalOpenIdProvider;
import local.saml.LocalSamlIdentityProvider;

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

	/** A user whose legacy password hash was wrapped (as the storage migration does) logs in with her password. */
	@Test
	void wrappedLegacyHashLogsIn() throws Exception {
		assertEquals(204, putUser("wrapped-hash-user", "{\"password\":\"other-Pass1\"}"));
		byte[] salt = "wrapped-salt".getBytes(StandardCharsets.UTF_8);
		byte[] legacy = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
				"legacy-Pass1".toCharArray(), salt, 1000, 256)).getEncoded();
		String wrapped = WrappedHashStrategy.wrapExistingHash("1000:" + Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(legacy));
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			UserIndex users = indexLayer.openGlobalIndex(UserIndex.class);
			User user = users.getUser("wrapped-hash-user");
			user.setAuthenticator("HashedStored:" + wrapped);
			users.setUser(user, indexLayer.getMessageBroker());
		});
		assertEquals(200, login("auth/login/access-key", "wrapped-hash-user", "legacy-Pass1").statusCode());
	}

	/** An access key request without a password is refused as a bad request. */
	@Test
	void accessKeyWithoutPasswordIsRefused() throws Exception {
		assertEquals(400, server.send(server.request("auth/login/access-key").header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"admin\"}")), null).statusCode());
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

	/**
	 * A new user who logs in with the SAML button of the login page gets a session and the groups its assertion names
	 * (created); a response changed after signing is refused. The metadata names the server and its assertion
	 * consumer service.
	 */
	@Test
	void samlLoginCreatesUserInAssertedGroups() throws Exception {
		try (LocalSamlIdentityProvider idp = LocalSamlIdentityProvider.start(0, List.of("sam:sam-pw:saml-team"))) {
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String metadata = browser.send(HttpRequest.newBuilder(URI.create(idp.getEntityId())).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			putOption("auth.saml%2Ftest", Map.of("displayName", "Test SAML", "identityProviderMetadata", metadata,
					"autoCreateUsers", true, "synchronizeGroups", true, "groupsAttribute", "groups"));

			String loginForm = get(browser, loginButton(browser, "Test SAML")).body();
			Map<String, String> login = hiddenFields(loginForm);
			login.putAll(Map.of("username", "sam", "password", "sam-pw"));
			String postForm = post(browser, idp.getEntityId().replace("metadata", "sso"), login).body();
			Map<String, String> response = hiddenFields(postForm);
			String acs = field(postForm, "action");
			String xml = new String(Base64.getDecoder().decode(response.get("SAMLResponse")), StandardCharsets.UTF_8);

			assertEquals(400, post(browser, acs, Map.of("RelayState", response.get("RelayState"), "SAMLResponse",
					Base64.getEncoder().encodeToString(xml.replace(">sam<", ">admin<").getBytes(StandardCharsets.UTF_8))))
					.statusCode());
			assertEquals(303, post(browser, acs, response).statusCode());
			assertTrue(get(browser, server.api + "users/sam").body().contains("\"groupIds\":[\"saml-team\"]"));
			assertEquals("[\"saml-team\"]", server.getAsAdmin("user-groups/find?token=saml-team").body());
			String spMetadata = get(browser, server.api + "auth/saml/sp-configuration?name=auth.saml%2Ftest").body();
			String base = server.api.replace("api/", "");
			assertTrue(spMetadata.contains("entityID=\"" + base + "\""), spMetadata);
			assertTrue(spMetadata.contains("Location=\"" + base + "api/auth/saml/authenticate\""), spMetadata);
		}
	}

	/**
	 * The OpenID Connect button of the login page leads through the provider back to a session and the login page's
	 * target, for a new user and again for the then existing one, but not in another browser than the one that
	 * pressed it; an ID token signed by another key than the configured provider's is refused.
	 */
	@Test
	void openIdLoginThroughLoginPage() throws Exception {
		try (LocalOpenIdProvider provider = LocalOpenIdProvider.start(0, "melnevo:secret", List.of("olga:olga-pw"));
				LocalOpenIdProvider foreign = LocalOpenIdProvider.start(0, "melnevo:secret", List.of("olga:olga-pw"))) {
			for (LocalOpenIdProvider authority : List.of(provider, foreign)) {
				putOption("auth.openid%2F" + URI.create(authority.getIssuer()).getPort(), Map.of("displayName",
						authority.getIssuer(), "issuer", authority.getIssuer(), "authorizationEndpoint",
						authority.getIssuer() + "/authorize", "tokenEndpoint", authority.getIssuer() + "/token",
						"jwksUri", provider.getIssuer() + "/jwks", "deriveRedirectUriFromRequest", true, "clientId",
						"melnevo", "clientSecret", "secret", "autoCreateUsers", true));
			}
			for (int i = 0; i < 2; i++) {
				HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
				HttpResponse<String> login = openIdLogin(browser, provider);
				assertEquals(303, login.statusCode());
				assertTrue(login.headers().firstValue("Location").orElse("").endsWith("/project/shop"));
				assertEquals(200, get(browser, server.api + "users/olga").statusCode());
			}
			HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			loginButton(other, provider.getIssuer());
			String redirect = openIdRedirect(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(),
					provider);
			assertEquals(403, get(other, redirect).statusCode());
			assertEquals(401, get(other, server.api + "users/olga").statusCode());
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			HttpResponse<String> refused = openIdLogin(browser, foreign);
			assertTrue(refused.headers().firstValue("Location").orElse("").endsWith("error=OpenIdJwtValidationError"));
			assertEquals(401, get(browser, server.api + "users/olga").statusCode());
		}
	}

	/**
	 * A user switched to the DenyAll authenticator is refused with his valid bearer token and with the session he
	 * opened before, and gets in with both again once he has a password again.
	 */
	@Test
	void deniedUserIsRefusedWithBearerTokenAndSession() throws Exception {
		String user = "deny-test-" + System.nanoTime();
		assertEquals(204, putUser(user, "{\"password\":\"first-Pass1\"}"));
		HttpResponse<String> login = login("auth/login", user, "first-Pass1");
		String session = String.join("; ", login.headers().allValues("Set-Cookie").stream()
				.map(cookie -> cookie.substring(0, cookie.indexOf(';'))).toList());
		RSAKey key = new RSAKeyGenerator(2048).generate();
		putOption("auth.bearer_token%2F" + user, Map.of("publicKey", key.toPublicJWK().toJSONString()));
		Date now = new Date();
		SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
				.claim("username", user).issueTime(now).notBeforeTime(now)
				.expirationTime(new Date(now.getTime() + 600_000)).build());
		token.sign(new RSASSASigner(key));
		HttpRequest.Builder withToken = server.request("users/" + user).header("Authorization", "Bearer "
				+ token.serialize());

		assertAccess(200, withToken, user, session);
		assertEquals(204, putUser(user, "{\"authenticator\":\"DenyAll\"}"));
		assertAccess(401, withToken, user, session);
		assertEquals(204, putUser(user, "{\"password\":\"next-Pass1\"}"));
		assertAccess(200, withToken, user, session);
		assertEquals(204, server.send(server.request("options/server/auth.bearer_token%2F" + user).DELETE(),
				"admin:" + server.adminKey).statusCode());
	}

	/** Asserts the status of reading the user with the bearer token request and with the session. */
	private void assertAccess(int expected, HttpRequest.Builder withToken, String user, String session)
			throws Exception {
		assertEquals(expected, server.send(withToken, null).statusCode());
		assertEquals(expected, server.send(server.request("users/" + user).header("Cookie", session), null)
				.statusCode());
	}

	/** Creates or changes the user as the administrator and returns the status. */
	private int putUser(String user, String json) throws Exception {
		return server.send(server.request("users/" + user).header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString(json)), "admin:" + server.adminKey).statusCode();
	}

	/** Logs in with the provider's button and answers the server's answer to the provider's redirect. */
	private HttpResponse<String> openIdLogin(HttpClient browser, LocalOpenIdProvider provider) throws Exception {
		return get(browser, openIdRedirect(browser, provider));
	}

	/** Logs in with the provider's button and returns the provider's redirect to the server. */
	private String openIdRedirect(HttpClient browser, LocalOpenIdProvider provider) throws Exception {
		String button = loginButton(browser, provider.getIssuer());
		Map<String, String> login = hiddenFields(get(browser, button).body());
		login.putAll(Map.of("username", "olga", "password", "olga-pw"));
		HttpResponse<String> redirect = post(browser, provider.getIssuer() + "/authorize", login);
		return redirect.headers().firstValue("Location").orElseThrow();
	}

	/** Stores the server option (multi option entry id, URL encoded) as the administrator. */
	private void putOption(String id, Map<String, Object> option) throws Exception {
		assertEquals(204, server.send(server.request("options/server/" + id).header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString(new ObjectMapper().writeValueAsString(option))),
				"admin:" + server.adminKey).statusCode());
	}

	/** Returns the URL of the button with the name of the login page for the target {@code /project/shop}. */
	private String loginButton(HttpClient browser, String name) throws Exception {
		for (JsonNode login : new ObjectMapper().readTree(get(browser, server.api
				+ "context/login?redirection-target=%2Fproject%2Fshop").body())
				.path("externalLogins")) {
			if (login.path("name").asText().equals(name)) {
				return login.path("url").asText();
			}
		}
		throw new AssertionError("No login button " + name);
	}

	private static Map<String, String> hiddenFields(String page) {
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher matcher = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (matcher.find()) {
			fields.put(matcher.group(1), unescape(matcher.group(2)));
		}
		return fields;
	}

	private static String field(String page, String attribute) {
		Matcher matcher = Pattern.compile(attribute + "=\"([^\"]*)\"").matcher(page);
		assertTrue(matcher.find(), page);
		return unescape(matcher.group(1));
	}

	private static String unescape(String value) {
		return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static HttpResponse<String> get(HttpClient browser, String url) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(HttpClient browser, String url, Map<String, String> form)
			throws Exception {
		StringBuilder body = new StringBuilder();
		form.forEach((name, value) -> body.append(body.isEmpty() ? "" : "&").append(name).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		return browser.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
