/*
 * Performs NTLM authentication for OkHttp requests by answering each NTLM challenge in a server
 * response with a new Authorization header computed by Apache's NTLMScheme. The scheme field
 * carries handshake state from one challenge round to the next, so successive authenticate calls
 * must belong to the same handshake until it completes.
 */
package com.melnevo.core.rest.client.authenticaton;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.http.Header;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;

/**
 * Class to use NTLM authentication with OKHttp clients.
 * The NTLM handshake is performed with {@link NTLMScheme} from the Apache client package.
 */
public class NtlmAuthenticator implements Authenticator {
    private static final String NTLM_AUTHENTICATION = "NTLM";
    private NTLMScheme scheme;
    private final Credentials ntCredentials;

    public NtlmAuthenticator(String userName, String password) {
        scheme = new NTLMScheme();
        // Splits at the first backslash only: "CORP\bob" gives domain CORP and user bob, while a
        // name without a backslash keeps a null domain.
        String[] domainAndUsername = userName.split("\\\\", 2);
        String username;
        String domain = null;
        if (domainAndUsername.length == 2) {
            domain = domainAndUsername[0];
            username = domainAndUsername[1];
        } else {
            username = domainAndUsername[0];
        }
        ntCredentials = new NTCredentials(username, password, null, domain);
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String wwwAuthenticateHeader = response.header("WWW-Authenticate");
        if (wwwAuthenticateHeader == null || !wwwAuthenticateHeader.startsWith(NTLM_AUTHENTICATION)) {
            // Returning null tells OkHttp not to retry, so non-NTLM challenges come back to the
            // caller unchanged.
            return null;
        }
        try {
            Header header = new BasicHeader("WWW-Authenticate", wwwAuthenticateHeader);
            scheme.processChallenge(header);
            String authenticatedHeader = scheme.authenticate(ntCredentials, null).getValue();
            if (scheme.isComplete()) {
                // Start with a fresh scheme once the handshake is complete
                scheme = new NTLMScheme();
            }
            return response.request().newBuilder().header("Authorization", authenticatedHeader).build();
        } catch (MalformedChallengeException | AuthenticationException e) {
            // Wrapping keeps the checked Apache exceptions within the IOException that
            // Authenticator allows.
            throw new IOException(e);
        }
    }
}
