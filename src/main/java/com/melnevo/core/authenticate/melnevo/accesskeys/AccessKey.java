package com.melnevo.core.authenticate.melnevo.accesskeys;

import java.io.Serial;
import java.io.Serializable;

/**
 * An access key of a user, of which only the hash is stored ({@code HashedStored:<hash>}); the key itself is shown
 * to the user once, when it is created.
 */
public record AccessKey(String id, String hash, long creationTimestamp) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
