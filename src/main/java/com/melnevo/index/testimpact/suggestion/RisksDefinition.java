package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Describes which risks are identified.
 */
@IndexValueClass
public final class RisksDefinition extends TgaCoverageSourceQueryParameters implements Serializable {

	/**
	 * Bump this when the serialized fields change, so old stored instances fail fast instead of
	 * deserializing wrongly.
	 */
	private static final long serialVersionUID = 1L;

	@Parameter(description = "Restrict the identification of risks to the given path")
	@QueryParam("covering-path")
	@JsonProperty
	private UniformPath coveringPath;

	@Parameter(description = "The baseline commit (inclusive).")
	@QueryParam("baseline")
	@JsonProperty
	private @Nullable UnresolvedCommitDescriptor baselineCommit;

	@QueryParam("test-gaps-only")
	@Parameter(description = "Restrict the changes since the given baseline to test gaps?")
	@JsonProperty
	private boolean testGapsOnly;

	@QueryParam("issue-query")
	@Parameter(description = "Given an issue query that selects a set of issues. "
			+ "All methods that where changed by any of these issues are returned as risks.")
	@JsonProperty
	private @Nullable String issueQuery;

	/**
	 * Passing null for the baseline means no baseline, and so does a head descriptor, because
	 * hasBaseline() filters head out.
	 */
	public RisksDefinition(UniformPath coveringPath, @Nullable UnresolvedCommitDescriptor baselineCommit,
			boolean testGapsOnly, @Nullable String issueQuery, @NonNull Set<PublicProjectId> crossAnnotationProjectPatterns,
			@NonNull List<String> partitions, boolean useAllPartitions) {
		super(crossAnnotationProjectPatterns, partitions, useAllPartitions);
		this.coveringPath = coveringPath;
		this.baselineCommit = baselineCommit;
		this.testGapsOnly = testGapsOnly;
		this.issueQuery = issueQuery;
	}

	/** Creates an instance without any values. Needed for serialization. */
	@JsonCreator
	public RisksDefinition() {
	}

	/**
	 * Selects only methods which have a path covered by this path (including exact matches).
	 */
	public UniformPath getCoveringPath() {
		return coveringPath;
	}

	/**
	 * Baseline for identifying modified methods. <code>null</code> if no baseline should be used.
	 */
	public @Nullable UnresolvedCommitDescriptor getBaselineCommit() {
		return baselineCommit;
	}

	/**
	 * Returns the timestamp of {@link #getBaselineCommit()} or <code>null</code> if no baseline is set.
	 */
	public @Nullable Long getBaselineTimestamp() {
		// Head counts as "no baseline" too, so a head baseline yields null here rather than a
		// timestamp.
		if (!hasBaseline()) {
			return null;
		}
		// Not null here, because hasBaseline() already checked baselineCommit.
		return baselineCommit.getTimestamp();
	}

	/** Indicates whether a baseline is set. */
	private boolean hasBaseline() {
		// A baseline that points to head is treated as unset, because head is not a fixed point to
		// measure changes from.
		return baselineCommit != null && !baselineCommit.isHead();
	}

	/**
	 * If set to true only test-gaps will be returned as risks
	 */
	public boolean isTestGapsOnly() {
		return testGapsOnly;
	}

	/**
	 * Returns an issue query that selects a sets of issues. All methods that where changed by any of these issues are
	 * returned as risks.
	 */
	public @Nullable String getIssueQuery() {
		return issueQuery;
	}

}
