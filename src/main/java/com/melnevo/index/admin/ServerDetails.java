package com.melnevo.index.admin;

import java.time.Duration;

/**
 * Data class for allowing to ship data about servers for different usages throughout the project.
 */
public class ServerDetails {

	private static final int DEFAULT_TIMEOUT_SECONDS = 10;
	private final String url;
	private final String username;
	private final String password;
	private final int timeoutSeconds;

	public ServerDetails(String url, String username, String password) {
		// Callers that give no timeout get ten seconds.
		this(url, username, password, DEFAULT_TIMEOUT_SECONDS);
	}

	public ServerDetails(String url, String username, String password, int timeoutSeconds) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.timeoutSeconds = timeoutSeconds;
	}

	/** Full URL of the server to connect to. */
	public String getUrl() {
		return url;
	}

	/** Username for authentication. */
	public String getUsername() {
		return username;
	}

	/** Password for authentication. */
	public String getPassword() {
		return password;
	}

	@Override
	public int hashCode() {
		// Identity is the URL alone, so two details for the same server with different credentials
		// or timeouts are equal and collide as map keys.
		return url.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerDetails)) {
			return false;
		}
		return url.equals(((ServerDetails) obj).url);
	}

	/** Human-friendly name for this server. */
	@Override
	public String toString() {
		return username + "@" + url;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/** Returns a copy of this ServerDetails with the given timeout in seconds. */
	public ServerDetails withTimeOut(int timeOutSeconds) {
		return new ServerDetails(url, username, password, timeOutSeconds);
	}

	/** Returns a copy of this ServerDetails with the given {@link Duration} as timeout. */
	public ServerDetails withTimeOut(Duration timeOut) {
		// Sub-second parts of the duration are dropped; a duration beyond the int range makes
		// toIntExact throw ArithmeticException instead of wrapping.
		return new ServerDetails(url, username, password, Math.toIntExact(timeOut.getSeconds()));
	}

}
