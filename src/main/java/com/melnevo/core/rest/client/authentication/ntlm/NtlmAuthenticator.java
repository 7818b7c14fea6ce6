/*
 * Answers NTLM challenges for OkHttp: when a response's WWW-Authenticate header starts with NTLM,
 * authenticate retries the original request with an Authorization header holding the next
 * handshake message, computed by a fresh NTLMScheme from credentials built once in the
 * constructor.
 */
package com.melnevo.core.rest.client.authentication.ntlm;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.Header;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NtlmAuthenticator implements Authenticator {

	private static final String NTLM_AUTHENTICATION = "NTLM";

	private final NTCredentials ntCredentials;

	public NtlmAuthenticator(String domainAndUsernameString, String password) {
		DomainAndUsername domainAndUsername = DomainAndUsername.split(domainAndUsernameString);
		this.ntCredentials = new NTCredentials(domainAndUsername.username(), password, null, domainAndUsername.domain());
	}

	@Override
	public @Nullable Request authenticate(@Nullable Route route, @NonNull Response response) throws IOException {
		// If several WWW-Authenticate headers are present, OkHttp returns the last one.
		String wwwAuthenticateHeader = response.header("WWW-Authenticate");
		if (wwwAuthenticateHeader != null && wwwAuthenticateHeader.startsWith(NTLM_AUTHENTICATION)) {
			try {
				NTLMScheme scheme = new NTLMScheme();
				// The scheme keeps state and accepts the server's challenge only after it has
				// produced a type 1 message, so this bare challenge must be processed first.
				scheme.processChallenge(new BasicHeader("WWW-Authenticate", NTLM_AUTHENTICATION));
				// type 1 message
				Header authenticatedHeader = scheme.authenticate(this.ntCredentials, null);
				if (wwwAuthenticateHeader.equals(NTLM_AUTHENTICATION)) {
					// plain NTLM challenge: answer with the type 1 message
					return response.request().newBuilder()
							.header("Authorization", authenticatedHeader.getValue())
							.build();
				}
				// challenge carries the server's data: answer with the type 3 message
				scheme.processChallenge(new BasicHeader("WWW-Authenticate", wwwAuthenticateHeader));
				authenticatedHeader = scheme.authenticate(this.ntCredentials, null);
				return response.request().newBuilder()
						.header("Authorization", authenticatedHeader.getValue())
						.build();
			} catch (Exception e) {
				// Scheme failures surface as an IOException, which fails the OkHttp call.
				throw new IOException(e);
			}
		}
		// Without an NTLM challenge, null makes OkHttp give up and return the challenge response
		// as is.
		return null;
	}

	private record DomainAndUsername(@Nullable String domain, @NonNull String username) {
		private static DomainAndUsername split(String domainAndUsername) {
			// The limit of 2 splits at the first backslash only: "A\B\C" gives domain "A" and user
			// "B\C".
			String[] split = domainAndUsername.split("\\\\", 2);
			if (split.length == 2) {
				return new DomainAndUsername(split[0], split[1]);
			}
			return new DomainAndUsername(null, domainAndUsername);
		}
	}
}
