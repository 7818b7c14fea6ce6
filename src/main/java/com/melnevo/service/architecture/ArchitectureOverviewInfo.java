/*
 * Holds one overview row for an architecture, which is serialized to JSON with its path, pending
 * change type, repository flag, orphan and violation counts, finding creation name and creation
 * and modification timestamps. The first constructor takes the finding creation as an enum and
 * stores its readable name. The second is the Jackson creator and stores every value as given.
 * Equality and hashing take only the path and the change type into account.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.commons.architecture.EFindingCreationType;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains assessment infos relevant to the overview page, as well as the changetype.
 */
public class ArchitectureOverviewInfo {

	@JsonProperty
	private final String uniformPath;
	@JsonProperty
	private final EArchitecturePendingChangeType changeType;
	@JsonProperty
	private final boolean isRepositoryArchitecture;
	@JsonProperty
	private final int orphans;
	@JsonProperty
	private final int violations;
	/**
	 * Kept as the readable name rather than the enum, so the JSON carries that display string.
	 */
	@JsonProperty
	private final String findingCreation;
	/**
	 * Set to -1 when no creation date is known; modificationTimestamp follows the same rule.
	 */
	@JsonProperty
	private final long creationTimestamp;
	@JsonProperty
	private final long modificationTimestamp;

	/**
	 * Turns the enum into its readable name before delegating, so rows built in code and rows read
	 * from JSON store the same string form.
	 */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture, int violations, int orphans,
			EFindingCreationType findingCreation,
			long creationTimestamp, long modificationTimestamp) {
		this(uniformPath, changeType, isRepositoryArchitecture, violations, orphans,
				findingCreation.getReadableName(), creationTimestamp, modificationTimestamp);
	}

	@JsonCreator
	public ArchitectureOverviewInfo(
			@JsonProperty String uniformPath,
			@JsonProperty EArchitecturePendingChangeType changeType,
			@JsonProperty boolean isRepositoryArchitecture,
			@JsonProperty int violations,
			@JsonProperty int orphans,
			@JsonProperty String findingCreation,
			@JsonProperty long creationTimestamp,
			@JsonProperty long modificationTimestamp
	) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		this.findingCreation = findingCreation;
		this.creationTimestamp = creationTimestamp;
		this.modificationTimestamp = modificationTimestamp;
	}

	public String getUniformPath() {
		return uniformPath;
	}

	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		return uniformPath + ": " + changeType.name();
	}

	@Override
	public boolean equals(Object other) {
		// Counts, flags and timestamps are ignored, so two rows for the same path and change type
		// are equal even when their violation counts differ.
		if (other instanceof ArchitectureOverviewInfo otherChangeInfo) {
			return uniformPath.equals(otherChangeInfo.uniformPath) && changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, which keeps equal objects on equal hash codes.
		return uniformPath.hashCode() + changeType.hashCode();
	}

	@ExportToTypeScript
	public enum EArchitecturePendingChangeType {
		ADD,
		MODIFY,
		DELETE,
		NONE
	}
}
