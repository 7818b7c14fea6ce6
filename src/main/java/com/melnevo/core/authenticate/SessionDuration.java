package com.melnevo.core.authenticate;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;

/**
 * The lifetime of a login session: when it expires and whether the user asked to stay logged in (a long session).
 */
public record SessionDuration(Instant expiration, boolean isLongSession) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Returns whether the session has not expired yet. */
	public boolean isSessionActive() {
		return expiration.isAfter(Instant.now());
	}
}
