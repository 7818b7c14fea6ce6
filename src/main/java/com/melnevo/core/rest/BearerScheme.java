/*
 * Provides an HTTP client authentication scheme that sends the password of the given credentials
 * as a bearer token. The server's challenge goes to processChallenge, where the parent parses it
 * before the scheme marks itself complete. authenticate then builds the Authorization header
 * without reading the challenge or the username. The completion flag is the only state this class
 * adds.
 */
package com.melnevo.core.rest;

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
 * A Bearer authentication scheme, used when authenticating with an access token. The access token is taken from the
 * password of the given credentials; the username is not used.
 */
public class BearerScheme extends RFC2617Scheme {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays false until a challenge has been parsed without throwing.
	 */
	private boolean complete = false;

	public BearerScheme(Charset charset) {
		super(charset);
	}

	public BearerScheme() {
		// Defaults to ASCII, which is handed unchanged to the parent.
		this(Consts.ASCII);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSchemeName() {
		return "bearer";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isConnectionBased() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isComplete() {
		return complete;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processChallenge(final Header header) throws MalformedChallengeException {
		super.processChallenge(header);
		// Reached only after the parent parsed the header, so a malformed challenge throws and
		// leaves the scheme incomplete.
		complete = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Header authenticate(final Credentials credentials, final HttpRequest request) throws
			AuthenticationException {
		Args.notNull(credentials, "Credentials");
		Args.notNull(request, "HTTP request");
		// BufferedHeader splits this text at the first colon, so a password of abc123 yields the
		// header name Authorization with value Bearer abc123.
		final String headerValue = "Authorization: Bearer " + credentials.getPassword();
		final CharArrayBuffer buffer = new CharArrayBuffer(headerValue.length());
		buffer.append(headerValue);
		return new BufferedHeader(buffer);
	}

}
