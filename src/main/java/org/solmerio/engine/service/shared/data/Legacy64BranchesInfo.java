package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The branches of a project in the form answered to clients of version 6.4 and older: the default branch, the active
 * and the deleted branches and the branches the user recently worked with.
 */
public class Legacy64BranchesInfo {

	/** The name of the default branch. */
	@JsonProperty("defaultBranchName")
	private final String defaultBranchName;

	/** The names of the active branches. */
	@JsonProperty("activeBranchNames")
	private final List<String> activeBranchNames;

	/** The names of the deleted branches. */
	@JsonProperty("deletedBranchNames")
	private final List<String> deletedBranchNames;

	/** The names of the branches the user recently worked with. */
	@JsonProperty("recentBranchNames")
	private final List<String> recentBranchNames;

	/** Constructor. */
	@JsonCreator
	public Legacy64BranchesInfo(@JsonProperty("defaultBranchName") String defaultBranchName,
			@JsonProperty("activeBranchNames") List<String> activeBranchNames,
			@JsonProperty("deletedBranchNames") List<String> deletedBranchNames,
			@JsonProperty("recentBranchNames") List<String> recentBranchNames) {
		this.defaultBranchName = defaultBranchName;
		this.activeBranchNames = List.copyOf(activeBranchNames);
		this.deletedBranchNames = List.copyOf(deletedBranchNames);
		this.recentBranchNames = List.copyOf(recentBranchNames);
	}

	/** Returns the name of the default branch. */
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Returns the names of the active branches. */
	public List<String> getActiveBranchNames() {
		return activeBranchNames;
	}

	/** Returns the names of the deleted branches. */
	public List<String> getDeletedBranchNames() {
		return deletedBranchNames;
	}

	/** Returns the names of the branches the user recently worked with. */
	public List<String> getRecentBranchNames() {
		return recentBranchNames;
	}
}
