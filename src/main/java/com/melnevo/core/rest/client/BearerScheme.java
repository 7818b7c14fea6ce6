/*
 * Supplies an HTTP authentication scheme named "bearer" whose Authorization header carries only
 * the credentials' password, as a token. Challenge parsing is left to the RFC 2617 base class, and
 * the scheme counts as complete once a challenge has been handled. It is not tied to a connection,
 * and its charset defaults to ASCII.
 */
package com.melnevo.core.rest.client;

import java.nio.charset.Charset;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.Args;
import org.apache.http.util.CharArrayBuffer;

/**
 * Authentication scheme for bearer tokens.
 */
public class BearerScheme extends RFC2617Scheme {

    private static final long serialVersionUID = 1L;
    private boolean complete = false;

    /**
     * Creates with given charset.
     */
    public BearerScheme(final Charset credentialsCharset) {
        super(credentialsCharset);
    }

    /**
     * Creates with ASCII charset.
     */
    public BearerScheme() {
        this(Consts.ASCII);
    }

    @Override
    public String getSchemeName() {
        return "bearer";
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return this.complete;
    }

    @Override
    public void processChallenge(Header header) throws MalformedChallengeException {
        super.processChallenge(header);
        // The flag is set only after the superclass parses the challenge without throwing, and
        // nothing resets it.
        this.complete = true;
    }

    @Override
    public Header authenticate(
            final Credentials credentials,
            final HttpRequest httpRequest) throws AuthenticationException {

        // Both checks throw IllegalArgumentException on null, before the token is read.
        Args.notNull(credentials, "Credentials");
        Args.notNull(httpRequest, "HTTP request");
        // The user name is ignored, so a token "abc" gives the raw line "Authorization: Bearer
        // abc", which BufferedHeader later splits at the colon into name and value.
        String authorization = "Authorization: Bearer " + credentials.getPassword();

        CharArrayBuffer buffer = new CharArrayBuffer(authorization.length());
        buffer.append(authorization);
        return new BufferedHeader(buffer);
    }
}
