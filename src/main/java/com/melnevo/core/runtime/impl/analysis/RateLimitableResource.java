package com.melnevo.core.runtime.impl.analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

/**
 * An external resource whose accesses are rate limited (e.g. the API of a repository host with one account), named by
 * an id that is the same for all triggers using the resource.
 *
 * @param id the id of the resource
 */
public record RateLimitableResource(String id) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public RateLimitableResource {
		Objects.requireNonNull(id, "id");
	}
}
