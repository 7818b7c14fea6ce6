package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Allows queries to take a baseline timestamp and an end commit parameter.
 */
public class BaselinedServiceQueryOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the HTTP query parameter for the baseline timestamp */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";

	private static final String BASELINE_TIMESTAMP_PARAMETER_DESC = "The baseline timestamp (inclusive).";

	/** The name of the HTTP query parameter for the end commit */
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";

	public static final String END_TIMESTAMP_PARAMETER_DESC = "The end commit (inclusive).";

	/**
	 * Forces usage of the default constructor as instantiated by Jackson and
	 * other serialization libraries.
	 */
	@JsonCreator
	public BaselinedServiceQueryOptions() {

	}

	/**
	 * The end commit is declared non-null here, but the default constructor used for query binding
	 * can leave it null.
	 */
	public BaselinedServiceQueryOptions(@NonNull UnresolvedCommitDescriptor endCommit, @Nullable Long baselineTimestamp) {
		this.endCommit = endCommit;
		this.baselineTimestamp = baselineTimestamp;
	}

	/** The end commit. */
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endCommit;

	/**
	 * Optional lower bound of the query window; null means no baseline was given.
	 */
	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	private @Nullable Long baselineTimestamp;

	/**
	 * Tries to resolve the given end commit.
	 */
	public CommitDescriptor resolveEndCommit(ProjectStorageSystem projectStorageSystem) throws StorageException {
		return UnresolvedCommitDescriptorUtils.resolveExact(endCommit, projectStorageSystem);
	}

	/**
	 * Returns the resolved {@link #resolveEndCommit(ProjectStorageSystem)} or
	 * now if no commit or the HEAD was given.
	 */
	public long resolveEndTimestampOrNow(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// A missing end commit and an explicit HEAD both mean "up to the present", so no storage
		// lookup is done.
		if (endCommit == null || endCommit.isHead()) {
			return DateTimeUtils.millisNow();
		}

		long resolvedTimestamp = resolveEndCommit(projectStorageSystem).getTimestamp();
		if (endCommit.getParentIndex() > 0) {
			// If we have an uncommitted workspace, the workspace will have
			// the same timestamp as the latest commit. We must not
			// shift it to the future.
			return resolvedTimestamp;
		}
		// Resolving may snap to an earlier commit; taking the larger value keeps a requested end
		// time that lies after the resolved commit, e.g. resolved 1000 and requested 1500 gives
		// 1500.
		return Math.max(resolvedTimestamp, endCommit.getTimestamp());
	}

	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/** @see #baselineTimestamp */
	public @Nullable Long getBaselineTimestamp() {
		return baselineTimestamp;
	}

	/**
	 * Returns the baseline timestamp or the start of history (timestamp 1) if
	 * no baseline is specified
	 */
	public long getBaselineTimestampOrStartOfHistory() {
		// Falls back to 1 rather than 0 as the earliest timestamp of history.
		return Objects.requireNonNullElse(baselineTimestamp, 1L);
	}
}
