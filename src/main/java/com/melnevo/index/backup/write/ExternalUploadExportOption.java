package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Configuration for a single external data export filter, exporting data to a specific external target with a
 * specific granularity and matching various filters. See {@link #isApplicableFor} for the matching algorithm.
 */
@IndexValueClass
public class ExternalUploadExportOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Granularity of the data to export.
	 */
	@JsonProperty
	private final EExternalDataExportGranularity granularity;

	/**
	 * The target to export to.
	 */
	@JsonProperty
	private final EExternalDataExportTarget target;

	/**
	 * Only export data from commits before this timestamp.
	 */
	@JsonProperty
	private final long beforeTimestamp;

	/**
	 * Regex for matching branches to export.
	 */
	@JsonProperty
	private final String branchPattern;

	/**
	 * Regex for matching partitions to export.
	 */
	@JsonProperty
	private final String partitionPattern;

	/**
	 * Regex for matching projects to export.
	 */
	@JsonProperty
	private final String projectPattern;

	/**
	 * Compiled pattern for matching branches.
	 */
	@JsonIgnore
	private transient Pattern compiledBranchPattern;

	/**
	 * Compiled pattern for matching partitions.
	 */
	@JsonIgnore
	private transient Pattern compiledPartitionPattern;

	/**
	 * Compiled pattern for matching projects.
	 */
	@JsonIgnore
	private transient Pattern compiledProjectPattern;

	/**
	 * Constructs a new {@link ExternalUploadExportOption}.
	 *
	 * @param granularity      granularity of the data to export.
	 * @param target           target to export to. If {@link EExternalDataExportTarget#ALL} this export option applies to
	 *                         all targets.
	 * @param beforeTimestamp  Maximum timestamp for inspected commits.
	 * @param branchPattern    Regex pattern for matching a branch to export from. Full string must match.
	 * @param partitionPattern Regex pattern for matching a partition to export from. Full string must match.
	 * @param projectPattern   Regex pattern for matching a project to export from. Full string must match.
	 */
	@JsonCreator
	public ExternalUploadExportOption(@JsonProperty EExternalDataExportGranularity granularity,
									  @JsonProperty EExternalDataExportTarget target,
									  @JsonProperty long beforeTimestamp, @JsonProperty String branchPattern,
									  @JsonProperty String partitionPattern, @JsonProperty String projectPattern) {
		this.granularity = granularity;
		this.target = target;
		this.beforeTimestamp = beforeTimestamp;

		this.branchPattern = branchPattern;
		this.partitionPattern = partitionPattern;
		this.projectPattern = projectPattern;
	}

	/**
	 * Determines if the {@link ExternalUploadExportOption} is applicable for a specific target.
	 *
	 * @param target the target for which the option might be applicable
	 * @return true if the option is applicable for the target, false otherwise
	 */
	public boolean isApplicableFor(EExternalDataExportTarget target) {
		// ALL on this option matches every requested target, but a request for ALL only matches an
		// option whose own target is ALL.
		return target == this.target || this.target == EExternalDataExportTarget.ALL;
	}

	/**
	 * Determines if the data filtering criteria are applicable for the given data sources. The option is applicable
	 * if
	 * <li>The project ID matches the option's {@link #projectPattern} if it is non-null</li>
	 * <li>The commit timestamp is before the option's {@link #beforeTimestamp}</li>
	 * <li>The branch name matches the option's {@link #branchPattern}</li>
	 * <li>The partition matches the option's {@link #partitionPattern} if it is non-null</li>
	 *
	 * @param projectId      the project ID of the file change. If null, the project is not checked.
	 * @param branchName     the branch name of the file change
	 * @param partition      the partition of the file change If null, the partition is not checked.
	 * @param commitTimestamp timestamp of the commit containing the file change
	 * @return true if the rule is applicable, false otherwise
	 */
	public boolean isApplicableFor(@Nullable PublicProjectId projectId, String branchName,
								   @Nullable String partition, long commitTimestamp) {
		// A null project skips this check; otherwise the whole ID string must match, because
		// matches() anchors at both ends.
		if (projectId != null && !getCompiledProjectPattern().matcher(projectId.toString()).matches()) {
			return false;
		}
		// The bound is exclusive: a commit exactly at beforeTimestamp is not exported.
		if (commitTimestamp >= beforeTimestamp) {
			return false;
		}
		// The branch is always checked, so branchPattern must be non-null or compiling it throws.
		if (!getCompiledBranchPattern().matcher(branchName).matches()) {
			return false;
		}
		// Checked last so the partition pattern is only compiled when a partition is given.
		return partition == null || getCompiledPartitionPattern().matcher(partition).matches();
	}

	/**
	 * Patterns are transient and rebuilt lazily, because they are neither serialized nor written
	 * to JSON. A pattern that fails to compile throws at first use, not at construction.
	 */
	private Pattern getCompiledBranchPattern() {
		if (compiledBranchPattern == null) {
			compiledBranchPattern = Pattern.compile(branchPattern);
		}
		return compiledBranchPattern;
	}

	private Pattern getCompiledPartitionPattern() {
		if (compiledPartitionPattern == null) {
			compiledPartitionPattern = Pattern.compile(partitionPattern);
		}
		return compiledPartitionPattern;
	}

	private Pattern getCompiledProjectPattern() {
		if (compiledProjectPattern == null) {
			compiledProjectPattern = Pattern.compile(projectPattern);
		}
		return compiledProjectPattern;
	}

	/**
	 * Compares only the raw pattern strings and the other fields; the cached compiled patterns
	 * play no part, so equal options may differ in whether they are compiled yet.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof ExternalUploadExportOption that) {
			return beforeTimestamp == that.beforeTimestamp && granularity == that.granularity &&
					target == that.target && Objects.equals(branchPattern, that.branchPattern) &&
					Objects.equals(partitionPattern, that.partitionPattern) &&
					Objects.equals(projectPattern, that.projectPattern);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same fields as equals, keeping the two consistent.
		return Objects.hash(granularity, target, beforeTimestamp, branchPattern, partitionPattern, projectPattern);
	}

	/**
	 * Returns the granularity of the data to export.
	 */
	public EExternalDataExportGranularity getGranularity() {
		return granularity;
	}

	@Override
	public String toString() {
	    return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
