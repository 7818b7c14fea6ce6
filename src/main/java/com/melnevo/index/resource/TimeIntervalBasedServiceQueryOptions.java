package com.melnevo.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.core.utils.UnresolvedCommitDescriptorUtils;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Object holding two commit infos (the end commit, and the start commit or baseline) and providing methods
 * to conveniently resolve the commits.
 */
public class TimeIntervalBasedServiceQueryOptions {

	/**
	 * The names below are the query parameter keys that clients send, so renaming them changes the
	 * public request format.
	 */
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline";
	public static final String BASELINE_TIMESTAMP_PARAMETER_DESC = "The baseline commit (inclusive).";
	public static final String END_TIMESTAMP_PARAMETER_NAME = "end";
	public static final String END_TIMESTAMP_PARAMETER_DESC = "The end commit (inclusive).";

	/** The end commit (inclusive). */
	@Parameter(description = END_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(END_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor endCommit;

	/** The baseline commit (inclusive). */
	@Parameter(description = BASELINE_TIMESTAMP_PARAMETER_DESC)
	@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
	private UnresolvedCommitDescriptor baselineCommit;

	/** For Jackson */
	@JsonCreator
	public TimeIntervalBasedServiceQueryOptions() {
	}

	/**
	 * Constructor.
	 */
	public TimeIntervalBasedServiceQueryOptions(
			@NonNull UnresolvedCommitDescriptor endCommit,
			@NonNull UnresolvedCommitDescriptor baselineCommit) {
		this.endCommit = endCommit;
		this.baselineCommit = baselineCommit;
	}

	/**
	 * Resolves the end commit time descriptor.
	 */
	public CommitDescriptor resolveEndCommit(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The end commit is resolved exactly, and the baseline leniently, through a supplier; the
		// two calls are not interchangeable.
		return UnresolvedCommitDescriptorUtils
				.resolveExact(endCommit, projectStorageSystem);
	}

	/**
	 * Resolves the baseline commit time descriptor.
	 */
	public CommitDescriptor resolveBaselineCommit(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The storage system is handed over lazily as a supplier, so it is only consulted when
		// resolution actually needs it.
		return UnresolvedCommitDescriptorUtils
				.resolve(baselineCommit, () -> projectStorageSystem);
	}

	/**
	 * Gets the end commit.
	 */
	public UnresolvedCommitDescriptor getEndCommit() {
		return endCommit;
	}

	/**
	 * Gets the baseline commit.
	 */
	public UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/**
	 * Transforms this into a standard {@link BaselinedServiceQueryOptions}.
	 */
	public BaselinedServiceQueryOptions asBaselinedQueryOptions() {
		// Only the baseline's timestamp is carried over, not the whole descriptor; without a baseline
		// there is none.
		return new BaselinedServiceQueryOptions(endCommit,
				baselineCommit == null ? null : baselineCommit.getTimestamp());
	}

}
