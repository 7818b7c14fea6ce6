package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * These options are used to query resources for a given time range, such as commits or findings
 * between two given commits.
 */
public class TimeRangeResourceServiceQueryOptions {

	/** Query parameter name for the start timestamp */
	public static final String FIRST_TIMESTAMP_PARAMETER_NAME = "t1";

	/** Query parameter name for the end timestamp */
	public static final String SECOND_TIMESTAMP_PARAMETER_NAME = "t2";

	/** Query parameter description for the start timestamp */
	public static final String FIRST_TIMESTAMP_PARAMETER_DESCRIPTION = "Range start timestamp";

	/** Query parameter description for the end timestamp */
	public static final String SECOND_TIMESTAMP_PARAMETER_DESCRIPTION = "Range end timestamp";

	/** Query parameter name for the length. */
	public static final String LENGTH_PARAMETER_NAME = "max-milliseconds";

	/** The earliest commit of the time range to consider. */
	@Parameter(description = FIRST_TIMESTAMP_PARAMETER_DESCRIPTION)
	@QueryParam(FIRST_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor start;

	/** The latest commit of the time range to consider. */
	@Parameter(description = SECOND_TIMESTAMP_PARAMETER_DESCRIPTION)
	@QueryParam(SECOND_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor end;

	/**
	 * The length of the time range, used to determine the start timestamp.
	 */
	@Parameter(description = "Range duration in milliseconds")
	@QueryParam(LENGTH_PARAMETER_NAME)
	@DefaultValue("-1")
	private long length;

	/** The uniform path of the project to get the data for. */
	@Parameter(description = "Uniform path to retrieve data for", allowEmptyValue = true)
	@DefaultValue("")
	@QueryParam("uniform-path")
	private UniformPath uniformPath;

	/** Default constructor. */
	public TimeRangeResourceServiceQueryOptions() {
	}

	/** Constructor. */
	public TimeRangeResourceServiceQueryOptions(UnresolvedCommitDescriptor start, UnresolvedCommitDescriptor end,
			long length, UniformPath uniformPath) {
		// No validation happens here; null start or end and a negative length are only interpreted
		// when the range is resolved.
		this.start = start;
		this.end = end;
		// A length of -1 matches the query default and means no length was given.
		this.length = length;
		this.uniformPath = uniformPath;
	}

	/** Timestamp that determines the start of the time range. */
	public UnresolvedCommitDescriptor getStart() {
		return start;
	}

	/** Timestamp that determines the end of the time range. */
	public UnresolvedCommitDescriptor getEnd() {
		return end;
	}

	/** Length used to determine the start of the time range. */
	public long getLength() {
		return length;
	}

	/** The uniform path used to determine the files to include. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

}
