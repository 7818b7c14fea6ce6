package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Parameters for the MetricHistoryService */
public class MetricHistoryServiceQueryOptions {

	/**
	 * The timestamp of the start commit to filter for. If not passed and also no branch name, the beginning of history
	 * is used.
	 */
	@QueryParam("start")
	@Parameter(description = "The begin of the history range (in milliseconds since 1970). If not provided, begins with first available data.")
	private UnresolvedCommitDescriptor startCommit;

	/**
	 * The timestamp of the end commit to filter for. If not passed and no branch name, the current timestamp is used.
	 */
	@QueryParam("end")
	@Parameter(description = "The end of the history range (in milliseconds since 1970). If not provided, end with current date.")
	private UnresolvedCommitDescriptor endCommit;

	/** branch name to filter for */
	@QueryParam("branch")
	@Parameter(description = "Branch to retrieve metric history for")
	private String branch;

	/** The partition to restrict the scope to */
	@QueryParam("partition")
	@Parameter(description = "The partitions to consider for metric retrieval")
	private Set<String> partitions;

	/** Whether to retrieve all partitions */
	@QueryParam("all-partitions")
	@Parameter(description = "Whether all partitions should be included")
	@DefaultValue("true")
	private boolean allPartitions;

	/** Maximal length of the history in milliseconds, or -1 for unlimited. */
	@QueryParam("max-milliseconds")
	@Parameter(description = "The maximal number of milliseconds of history to return (backwards from the end). "
			+ "If the end timestamp is not defined, the end is fixed at the current date. "
			+ "Default is unlimited.")
	@DefaultValue("-1")
	private long length;

	/**
	 * May hold the "not provided" marker: null branch and Long.MAX_VALUE timestamp.
	 */
	public UnresolvedCommitDescriptor getStartCommit() {
		return startCommit;
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	public String getBranch() {
		return branch;
	}

	/**
	 * Values of zero or less mean unlimited. Positive values are measured backwards from the end.
	 */
	public long getLength() {
		return length;
	}

	/**
	 * The partitions to consider, or <code>null</code> if all/unpartitioned metrics should be retrieved.
	 */
	public @Nullable Set<String> getPartitions() {
		// all-partitions defaults to true, so the partition parameter only takes effect when
		// all-partitions=false is passed.
		if (allPartitions) {
			return null;
		}
		return partitions;
	}
}
