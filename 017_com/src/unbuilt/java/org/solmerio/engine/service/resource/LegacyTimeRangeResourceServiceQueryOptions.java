package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Container for the query options used by the legacy interface of the
 * {@link TimeRangeResourceServiceQueryOptions}.
 * <ul>
 *     <li>{@link #uniformPath} is taken from the resource path of the service and set here via {@link #setUniformPath(UniformPath)}.</li>
 * </ul>
 */
public class LegacyTimeRangeResourceServiceQueryOptions {

	/** Time range start timestamp */
	@QueryParam("t1")
	@Parameter(description = "Range start timestamp")
	private UnresolvedCommitDescriptor start;

	/** Time range end timestamp */
	@QueryParam("t2")
	@Parameter(description = "Range end timestamp")
	private UnresolvedCommitDescriptor end;

	/** Length of time range. */
	@QueryParam("max-milliseconds")
	@Parameter(description = "Range duration in milliseconds")
	@DefaultValue("-1")
	private long length;

	/** Prefix of uniform paths of objects to include in the delta. */
	private UniformPath uniformPath;

	/** Return a converted {@link TimeRangeResourceServiceQueryOptions} object. */
	public TimeRangeResourceServiceQueryOptions toTimeRangeQueryOptions() {
		// The uniform path has no query parameter and stays null unless setUniformPath was called
		// first; callers must set it from the resource path before converting. A length of -1 is
		// the default when max-milliseconds is absent.
		return new TimeRangeResourceServiceQueryOptions(start, end, length, uniformPath);
	}

	/** Return the uniform path. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Set the uniform path. */
	public void setUniformPath(UniformPath uniformPath) {
		this.uniformPath = uniformPath;
	}
}
