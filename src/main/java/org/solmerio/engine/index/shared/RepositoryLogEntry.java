/*
 * Holds one commit of a repository log: its revision, commit descriptor, message, author, counts
 * of added, changed, deleted, moved and copied files, repository identifier and a non-empty set of
 * commit types. The JSON creator constructor does all assignment and checking. The two shorter
 * constructors chain into it, the single-type one through the no-moves one, which fills the moved
 * and copied counts with 0. Message and author stay mutable through setters, while the other
 * fields are final. Equality and hashing use only eight of the values, so entries that differ only
 * in moved or copied counts or commit types compare equal.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A repository log entry.
 */
@ExportToTypeScript
public class RepositoryLogEntry extends CommitAssociatedObjectBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * The field annotations and the JSON creator parameters share these property names, so
	 * serialized and deserialized names always match; they are protected so subclasses can reuse
	 * them.
	 */
	protected static final String REVISION_PROPERTY = "revision";
	protected static final String MESSAGE_PROPERTY = "message";
	protected static final String AUTHOR_PROPERTY = "author";
	protected static final String NUM_ADDED_FILES_PROPERTY = "numAddedFiles";
	protected static final String NUM_CHANGED_FILES_PROPERTY = "numChangedFiles";
	protected static final String NUM_DELETED_FILES_PROPERTY = "numDeletedFiles";
	protected static final String NUM_MOVED_FILES_PROPERTY = "numMovedFiles";
	protected static final String NUM_COPIED_FILES_PROPERTY = "numCopiedFiles";
	protected static final String REPOSITORY_IDENTIFIER_PROPERTY = "repositoryIdentifier";
	protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";

	@JsonProperty(REVISION_PROPERTY)
	private final String revision;

	@JsonProperty(MESSAGE_PROPERTY)
	@Nullable
	private String message;

	@JsonProperty(AUTHOR_PROPERTY)
	private String author;

	@JsonProperty(NUM_ADDED_FILES_PROPERTY)
	private final int numAddedFiles;

	@JsonProperty(NUM_CHANGED_FILES_PROPERTY)
	private final int numChangedFiles;

	@JsonProperty(NUM_DELETED_FILES_PROPERTY)
	private final int numDeletedFiles;

	@JsonProperty(NUM_MOVED_FILES_PROPERTY)
	private final int numMovedFiles;

	@JsonProperty(NUM_COPIED_FILES_PROPERTY)
	private final int numCopiedFiles;

	@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY)
	private final String repositoryIdentifier;

	@JsonProperty(COMMIT_TYPES_PROPERTY)
	@Nullable
	private final EnumSet<ECommitType> commitTypes;

	/**
	 * Creates an entry without any moved or copied files.
	 */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
			EnumSet<ECommitType> commitTypes) {
		// Both the moved and copied counts are passed as 0, so entries built this way never report
		// moved or copied files.
		this(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles, 0, 0,
				repositoryIdentifier, commitTypes);
	}

	/** Fully initialized constructor. */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty(REVISION_PROPERTY) String revision,
			@JsonProperty("commit") CommitDescriptor commit, @JsonProperty(MESSAGE_PROPERTY) String message,
			@JsonProperty(AUTHOR_PROPERTY) String author, @JsonProperty(NUM_ADDED_FILES_PROPERTY) int numAddedFiles,
			@JsonProperty(NUM_CHANGED_FILES_PROPERTY) int numChangedFiles,
			@JsonProperty(NUM_DELETED_FILES_PROPERTY) int numDeletedFiles,
			@JsonProperty(NUM_MOVED_FILES_PROPERTY) int numMovedFiles,
			@JsonProperty(NUM_COPIED_FILES_PROPERTY) int numCopiedFiles,
			@JsonProperty(REPOSITORY_IDENTIFIER_PROPERTY) String repositoryIdentifier,
			@JsonProperty(COMMIT_TYPES_PROPERTY) EnumSet<ECommitType> commitTypes) {
		super(commit);
		setCommit(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.numCopiedFiles = numCopiedFiles;
		this.numMovedFiles = numMovedFiles;
		this.repositoryIdentifier = repositoryIdentifier;
		// Every constructor path reaches this check, so an entry cannot be created with an empty
		// commit types set.
		CCSMAssert.isFalse(commitTypes.isEmpty(), "Commit types must not be empty");
		this.commitTypes = commitTypes;
	}

	/** Creates an entry with a single commit type and no moved or copied files. */
	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String repositoryIdentifier,
			ECommitType commitType) {
		// EnumSet.of wraps the single type into a one-element set, which always passes the
		// non-empty check in the full constructor.
		this(revision, commit, message, author, numAddedFiles, numChangedFiles, numDeletedFiles, repositoryIdentifier,
				EnumSet.of(commitType));
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the message */
	@Nullable
	public String getMessage() {
		return message;
	}

	/** Sets the message */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the author. */
	public String getAuthor() {
		return author;
	}

	/** Sets the author. */
	public void setAuthor(String author) {
		// Author and message take part in hashCode and equals, so changing them after the entry is
		// put into a hash-based collection leaves it stored under its old hash, where lookups no
		// longer find it.
		this.author = author;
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

	/** Returns the identifier of the repository. */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/** Returns the commit types. */
	@Nullable
	public EnumSet<ECommitType> getCommitTypes() {
		return commitTypes;
	}

	@Override
	public String toString() {
		// The repository identifier and commit types are left out; for example, an entry with 3
		// added and 1 changed file and nothing else ends in "3 add 1 change 0 delete 0 moved 0
		// copied".
		return revision + " " + getCommit() + " " + author + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete " + numMovedFiles + " moved "
				+ numCopiedFiles + " copied";
	}

	@Override
	public int hashCode() {
		// Hashes exactly the values that equals compares, so equal entries get equal hash codes.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				repositoryIdentifier);
	}

	@Override
	public boolean equals(Object obj) {
		// An instanceof test rather than a class check lets a subclass instance equal a plain
		// entry with the same values.
		if (obj instanceof RepositoryLogEntry) {
			RepositoryLogEntry other = (RepositoryLogEntry) obj;

			// Objects.equals on the int counts boxes them and then compares by value, which gives
			// the same result as ==.
			return Objects.equals(author, other.author) && Objects.equals(getCommit(), other.getCommit())
					&& Objects.equals(message, other.message) && Objects.equals(revision, other.revision)
					&& Objects.equals(numAddedFiles, other.numAddedFiles)
					&& Objects.equals(numChangedFiles, other.numChangedFiles)
					&& Objects.equals(numDeletedFiles, other.numDeletedFiles)
					&& Objects.equals(repositoryIdentifier, other.repositoryIdentifier);
		}
		return false;
	}
}
