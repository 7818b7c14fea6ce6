/*
 * Stand-in for an OpenID Connect provider (a sign-in service that cannot be had on this machine). It serves, on
 * localhost, the authorization code flow for one client: the discovery document, the authorization endpoint (a login
 * form; a user of the list the server was started with who logs in is sent back to the client's redirect URI with a
 * code and the state), the token endpoint (the code, once, for the client that asked for it with its secret, gives an
 * access token and an ID token), the JWKS endpoint and the userinfo endpoint (the subject of the access token). ID
 * tokens name the user as subject, the client as audience and are signed (RS256, Nimbus JOSE+JWT) with a key created
 * at each start.
 */
package local.oidc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tools.jackson.databind.json.JsonMapper;

/** A small OpenID Connect provider on localhost with one client and a fixed list of users. */
public final class LocalOpenIdProvider implements AutoCloseable {

	private static final JsonMapper JSON = JsonMapper.builder().build();

	/** How long tokens are valid. */
	private static final Duration VALIDITY = Duration.ofMinutes(5);

	private final String clientId;

	private final String clientSecret;

	/** The passwords by user name. */
	private final Map<String, String> passwords = new HashMap<>();

	/** The codes not yet exchanged: the user, the redirect URI and the nonce they were given for. */
	private final Map<String, List<String>> codes = new ConcurrentHashMap<>();

	/** The users by access token. */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

	private final RSAKey key;

	private final HttpServer server;

	private LocalOpenIdProvider(int port, String client, List<String> users) throws IOException, JOSEException {
		clientId = client.substring(0, client.indexOf(':'));
		clientSecret = client.substring(client.indexOf(':') + 1);
		for (String user : users) {
			passwords.put(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
		}
		key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange);
			} catch (RuntimeException | JOSEException e) {
				sendJson(exchange, 400, Map.of("error", "invalid_request", "error_description", String.valueOf(e)));
			}
		});
	}

	/**
	 * Starts a provider on the given port of localhost (0: a free one) for the client {@code id:secret} and the users
	 * {@code name:password}.
	 */
	public static LocalOpenIdProvider start(int port, String client, List<String> users)
			throws IOException, JOSEException {
		LocalOpenIdProvider provider = new LocalOpenIdProvider(port, client, users);
		provider.server.start();
		return provider;
	}

	/** Starts the provider with the arguments port, client and users, until it is killed. */
	public static void main(String[] args) throws IOException, JOSEException {
		if (args.length < 3) {
			System.err.println("Usage: LocalOpenIdProvider <port> <client id>:<client secret> <user>:<password>...");
			System.exit(2);
		}
		LocalOpenIdProvider provider = start(Integer.parseInt(args[0]), args[1], List.of(args).subList(2,
				args.length));
		System.out.println("OpenID Connect provider " + provider.getIssuer());
	}

	/** Returns the issuer URL, e.g. {@code http://localhost:4567}, below which the endpoints lie. */
	public String getIssuer() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException, JOSEException {
		Map<String, String> parameters = parseForm(exchange.getRequestURI().getRawQuery());
		if (exchange.getRequestMethod().equals("POST")) {
			parameters.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		switch (exchange.getRequestURI().getPath()) {
			case "/.well-known/openid-configuration" -> sendJson(exchange, 200, Map.of("issuer", getIssuer(),
					"authorization_endpoint", getIssuer() + "/authorize", "token_endpoint", getIssuer() + "/token",
					"jwks_uri", getIssuer() + "/jwks", "userinfo_endpoint", getIssuer() + "/userinfo",
					"response_types_supported", List.of("code"), "subject_types_supported", List.of("public"),
					"id_token_signing_alg_values_supported", List.of("RS256"),
					"token_endpoint_auth_methods_supported", List.of("client_secret_post")));
			case "/jwks" -> send(exchange, 200, "application/json", new JWKSet(key.toPublicJWK()).toString());
			case "/authorize" -> authorize(exchange, parameters);
			case "/token" -> token(exchange, parameters);
			case "/userinfo" -> {
				String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				String user = authorization == null ? null : accessTokens.get(authorization.replace("Bearer ", ""));
				if (user == null) {
					sendJson(exchange, 401, Map.of("error", "invalid_token"));
				} else {
					sendJson(exchange, 200, Map.of("sub", user));
				}
			}
			default -> send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** Shows the login form; with the credentials of a user, redirects to the client with a code. */
	private void authorize(HttpExchange exchange, Map<String, String> parameters) throws IOException {
		if (!clientId.equals(parameters.get("client_id")) || !"code".equals(parameters.get("response_type"))
				|| !parameters.containsKey("redirect_uri")) {
			sendJson(exchange, 400, Map.of("error", "invalid_request"));
			return;
		}
		String user = parameters.getOrDefault("username", "");
		if (passwords.containsKey(user) && passwords.get(user).equals(parameters.get("password"))) {
			String code = UUID.randomUUID().toString();
			codes.put(code, List.of(user, parameters.get("redirect_uri"), parameters.getOrDefault("nonce", "")));
			String redirectUri = parameters.get("redirect_uri");
			exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
					+ "code=" + code + "&state=" + URLEncoder.encode(parameters.getOrDefault("state", ""),
							StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"/authorize\">");
		for (String name : List.of("client_id", "response_type", "redirect_uri", "scope", "state", "nonce")) {
			form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
					.append(escape(parameters.getOrDefault(name, ""))).append("\">");
		}
		send(exchange, parameters.containsKey("username") ? 401 : 200, "text/html", form.append("User <input"
				+ " name=\"username\"> Password <input name=\"password\" type=\"password\"><input type=\"submit\""
				+ " value=\"Log in\"></form></body></html>").toString());
	}

	/** Exchanges a code for the tokens. */
	private void token(HttpExchange exchange, Map<String, String> parameters) throws IOException, JOSEException {
		if (!clientId.equals(parameters.get("client_id")) || !clientSecret.equals(parameters.get("client_secret"))) {
			sendJson(exchange, 401, Map.of("error", "invalid_client"));
			return;
		}
		List<String> grant = codes.remove(parameters.getOrDefault("code", ""));
		if (!"authorization_code".equals(parameters.get("grant_type")) || grant == null
				|| !grant.get(1).equals(parameters.get("redirect_uri"))) {
			sendJson(exchange, 400, Map.of("error", "invalid_grant"));
			return;
		}
		Instant now = Instant.now();
		JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(getIssuer()).subject(grant.get(0))
				.audience(clientId).issueTime(Date.from(now)).expirationTime(Date.from(now.plus(VALIDITY)));
		if (!grant.get(2).isEmpty()) {
			claims.claim("nonce", grant.get(2));
		}
		SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
				.keyID(key.getKeyID()).build(), claims.build());
		idToken.sign(new RSASSASigner(key));
		String accessToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, grant.get(0));
		sendJson(exchange, 200, Map.of("access_token", accessToken, "token_type", "Bearer", "expires_in",
				VALIDITY.toSeconds(), "id_token", idToken.serialize()));
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> parameters = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameAndValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendJson(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
		send(exchange, status, "application/json", JSON.writeValueAsString(body));
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
