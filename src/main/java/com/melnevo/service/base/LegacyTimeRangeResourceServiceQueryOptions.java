package com.melnevo.service.base;

import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Helper class to support basic parameter parsing and validation for time range resources.
 */
public class LegacyTimeRangeResourceServiceQueryOptions {

	/** Start of time range */
	@Parameter(description = "Range start timestamp")
	@QueryParam("t1")
	private UnresolvedCommitDescriptor start;

	/** End of time range */
	@Parameter(description = "Range end timestamp")
	@QueryParam("t2")
	private UnresolvedCommitDescriptor end;

	/** Duration of time range in milliseconds */
	@Parameter(description = "Range duration in milliseconds")
	@QueryParam("max-milliseconds")
	@DefaultValue("-1")
	private long length;

	/**
	 * The path is not a query parameter; callers set it through setUniformPath, and it stays null
	 * until then.
	 */
	private UniformPath uniformPath;

	/** Converts these options to {@link TimeRangeResourceServiceQueryOptions}. */
	public TimeRangeResourceServiceQueryOptions toTimeRangeQueryOptions() {
		// A length of -1 (the default) means no max-milliseconds value was given; start and end
		// are null when t1 or t2 is absent.
		return new TimeRangeResourceServiceQueryOptions(start, end, length, uniformPath);
	}

	/** Returns the uniform path */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** @see #uniformPath */
	public void setUniformPath(UniformPath uniformPath) {
		this.uniformPath = uniformPath;
	}

}
