package com.melnevo.index.precommit;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** The data of a pre-commit upload from a developer's workspace */
public class PreCommitUploadData {

	/** The map of uniform paths to contents of added or changed files in the workspace */
	@JsonProperty("uniformPathToContentMap")
	private final Map<String, String> uniformPathToContentMap = new HashMap<>();

	/** The set of uniform paths of files that were deleted in the workspace. */
	@JsonProperty("deletedUniformPaths")
	private final Set<String> deletedUniformPaths = new HashSet<>();

	/** The set of uniform paths of files that contain test code */
	@JsonProperty("testCodePaths")
	private final Set<String> testCodePaths = new HashSet<>();

	/** Constructor. */
	@JsonCreator
	public PreCommitUploadData(@JsonProperty("uniformPathToContentMap") Map<String, String> uniformPathToContentMap,
							   @JsonProperty("deletedUniformPaths") Collection<String> deletedUniformPaths,
							   @JsonProperty("testCodePaths") Set<String> testCodePaths) {
		// The inputs are copied into this object's own collections, so later changes by the caller
		// do not affect the upload.
		this.uniformPathToContentMap.putAll(uniformPathToContentMap);
		this.deletedUniformPaths.addAll(deletedUniformPaths);
		this.testCodePaths.addAll(testCodePaths);
	}

	/**
	 * The map of uniform paths to contents of added or changed files in the
	 * workspace
	 */
	public UnmodifiableMap<String, String> getUniformPathToContentMap() {
		return CollectionUtils.asUnmodifiable(uniformPathToContentMap);
	}

	/**
	 * The set of uniform paths of files that were deleted in the workspace.
	 */
	public UnmodifiableSet<String> getDeletedUniformPaths() {
		return CollectionUtils.asUnmodifiable(deletedUniformPaths);
	}

	/** Returns the paths of test code */
	public UnmodifiableSet<String> getTestCodePaths() {
		return CollectionUtils.asUnmodifiable(testCodePaths);
	}

	/** Returns true if both modified and deleted paths are empty */
	public boolean isEmpty() {
		// Test code paths are ignored here, so an upload that lists only test paths still counts
		// as empty.
		return deletedUniformPaths.isEmpty() && uniformPathToContentMap.isEmpty();
	}

	/** Returns true if the upload contains deletions but no added or changed files */
	public boolean isDeletionOnlyUpload() {
		// An upload with deletions and no added or changed files counts as deletion-only, and an
		// empty upload does not.
		return !deletedUniformPaths.isEmpty() && uniformPathToContentMap.isEmpty();
	}

}
