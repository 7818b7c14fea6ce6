package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The number of added, changed, deleted, moved and copied files of a commit. */
public class RepositoryLogFileChurn implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final int numAddedFiles;

	@JsonProperty
	private final int numChangedFiles;

	@JsonProperty
	private final int numDeletedFiles;

	@JsonProperty
	private final int numMovedFiles;

	@JsonProperty
	private final int numCopiedFiles;

	/** Constructor. */
	@JsonCreator
	public RepositoryLogFileChurn(@JsonProperty("numAddedFiles") int numAddedFiles,
			@JsonProperty("numChangedFiles") int numChangedFiles, @JsonProperty("numDeletedFiles") int numDeletedFiles,
			@JsonProperty("numMovedFiles") int numMovedFiles, @JsonProperty("numCopiedFiles") int numCopiedFiles) {
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.numMovedFiles = numMovedFiles;
		this.numCopiedFiles = numCopiedFiles;
	}

	/** Returns the number of added files. */
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	/** Returns the number of changed files. */
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	/** Returns the number of deleted files. */
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	/** Returns the number of moved files. */
	public int getNumMovedFiles() {
		return numMovedFiles;
	}

	/** Returns the number of copied files. */
	public int getNumCopiedFiles() {
		return numCopiedFiles;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RepositoryLogFileChurn other && numAddedFiles == other.numAddedFiles
				&& numChangedFiles == other.numChangedFiles && numDeletedFiles == other.numDeletedFiles
				&& numMovedFiles == other.numMovedFiles && numCopiedFiles == other.numCopiedFiles;
	}

	@Override
	public int hashCode() {
		return Objects.hash(numAddedFiles, numChangedFiles, numDeletedFiles, numMovedFiles, numCopiedFiles);
	}

	@Override
	public String toString() {
		return numAddedFiles + " added, " + numChangedFiles + " changed, " + numDeletedFiles + " deleted, "
				+ numMovedFiles + " moved, " + numCopiedFiles + " copied";
	}
}
