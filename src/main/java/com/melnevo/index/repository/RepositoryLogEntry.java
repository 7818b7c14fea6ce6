package com.melnevo.index.repository;

import org.solmerio.engine.index.shared.IRepositoryLogEntry;
import org.solmerio.engine.index.shared.ECommitType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A repository log entry for a commit.
 */
@IndexValueClass
public class RepositoryLogEntry extends CommitAssociatedObjectBase implements IRepositoryLogEntry {

	/**
	 * Entries are stored in index stores, so a change to the fields may need a new serial version
	 * to keep stored values readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name of the revision property.
	 */
	protected static final String REVISION_PROPERTY = "revision";

	/**
	 * The name of the commit message property.
	 */
	protected static final String MESSAGE_PROPERTY = "message";

	/**
	 * The name of the author property.
	 */
	protected static final String AUTHOR_PROPERTY = "author";

	/**
	 * The name of the connector identifier property.
	 */
	protected static final String CONNECTOR_IDENTIFIER_PROPERTY = "repositoryIdentifier";

	/**
	 * The name of the commit types property.
	 */
	protected static final String COMMIT_TYPES_PROPERTY = "commitTypes";

	private static final String SOURCE_LIBRARY_CHANGE_COMMIT_MESSAGE_PREFIX = "[Source Library Change] ";

	/**
	 * The revision of the commit.
	 */
	@JsonProperty
	private final String revision;

	/**
	 * The message associated with the commit.
	 */
	@JsonProperty
	private @Nullable String message;

	/**
	 * The author of the commit.
	 */
	@JsonProperty
	private String author;

	/**
	 * The email address of the author of the commit.
	 */
	@JsonProperty
	private @Nullable String mail;

	/**
	 * The number of added files.
	 */
	@JsonProperty
	private final int numAddedFiles;

	/**
	 * The number of changed files.
	 */
	@JsonProperty
	private final int numChangedFiles;

	/**
	 * The number of deleted files.
	 */
	@JsonProperty
	private final int numDeletedFiles;

	/**
	 * The connector identifier for the repository.
	 */
	@JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY)
	private final String connectorIdentifier;

	/**
	 * All commit types for the commit of this log entry.
	 */
	@JsonProperty
	private final @Nullable EnumSet<ECommitType> commitTypes;

	/**
	 * If available, the timestamp of upload of this log entry.
	 */
	@JsonProperty
	private @Nullable Long uploadTimestamp;

	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
							  int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
							  EnumSet<ECommitType> commitTypes) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, commitTypes, null);
	}

	/**
	 * Used by Jackson to read stored entries; the mail is always set to null on this path, so it
	 * is not restored from JSON.
	 */
	@JsonCreator
	public RepositoryLogEntry(@JsonProperty String revision, @JsonProperty CommitDescriptor commit,
							  @JsonProperty @Nullable String message, @JsonProperty String author, @JsonProperty int numAddedFiles,
							  @JsonProperty int numChangedFiles, @JsonProperty int numDeletedFiles,
							  @JsonProperty(CONNECTOR_IDENTIFIER_PROPERTY) String connectorIdentifier,
							  @JsonProperty @NonNull Set<ECommitType> commitTypes, @JsonProperty @Nullable Long uploadTimestamp) {
		// Passes null for the mail even though the field is serialized.
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, commitTypes, uploadTimestamp);
	}

	public RepositoryLogEntry(String revision, CommitDescriptor commit, @Nullable String message, String author,
							  @Nullable String mail, int numAddedFiles, int numChangedFiles, int numDeletedFiles,
							  String connectorIdentifier, @NonNull Set<ECommitType> commitTypes, @Nullable Long uploadTimestamp) {
		super(commit);
		this.revision = revision;
		this.message = message;
		this.author = author;
		this.mail = mail;
		this.numAddedFiles = numAddedFiles;
		this.numChangedFiles = numChangedFiles;
		this.numDeletedFiles = numDeletedFiles;
		this.connectorIdentifier = connectorIdentifier;
		// Every entry must carry at least one commit type; an empty set fails the assertion here,
		// and EnumSet.copyOf would also throw on an empty non-EnumSet collection.
		CCSMAssert.isFalse(commitTypes.isEmpty(), "Commit types must not be empty");
		// Copied into an EnumSet so later changes to the caller's set do not reach this entry.
		this.commitTypes = EnumSet.copyOf(commitTypes);
		this.uploadTimestamp = uploadTimestamp;
	}

	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author, String mail,
							  int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
							  ECommitType commitType) {
		this(revision, commit, message, author, mail, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), null);
	}

	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
							  int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
							  ECommitType commitType) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), null);
	}

	public RepositoryLogEntry(String revision, CommitDescriptor commit, String message, String author,
			int numAddedFiles, int numChangedFiles, int numDeletedFiles, String connectorIdentifier,
			ECommitType commitType, @Nullable Long uploadTimestamp) {
		this(revision, commit, message, author, null, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, EnumSet.of(commitType), uploadTimestamp);
	}

	/** Returns a special commit message to indicate source library changes. */
	public static String getSourceLibraryChangeCommitMessage(String originalCommitMessage) {
		// For example a message "Update lib" becomes "[Source Library Change] Update lib".
		return SOURCE_LIBRARY_CHANGE_COMMIT_MESSAGE_PREFIX + originalCommitMessage;
	}

	/**
	 * Returns whether this commit contains changes to any source libraries.
	 */
	public boolean isSourceLibraryChangeCommit() {
		// Entries read without the commit types property have a null set and are never source
		// library changes.
		return commitTypes != null && commitTypes.contains(ECommitType.SOURCE_LIBRARY_CHANGE);
	}

	/**
	 * Creates a dummy code commit entry with empty revision, message, author and connector identifier for the given
	 * commit.
	 */
	public static RepositoryLogEntry createDummyCodeCommitEntry(CommitDescriptor commit) {
		// Uses empty strings for all text fields and zero file counts; only the commit and the
		// CODE_COMMIT type carry information.
		return new RepositoryLogEntry("", commit, "", "", null, 0, 0, 0, "",
				EnumSet.of(ECommitType.CODE_COMMIT), null);
	}

	@Override
	public String getRevision() {
		return revision;
	}

	@Override
	public @Nullable String getMessage() {
		return message;
	}

	/** Sets the commit message. */
	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	@Override
	public String getAuthor() {
		return author;
	}

	@Override
	public String getEmail() {
		// May return null, since the mail is optional and several constructors leave it unset.
		return mail;
	}

	/** Sets the commit author. */
	public void setAuthor(String author) {
		this.author = author;
	}

	@Override
	public int getNumAddedFiles() {
		return numAddedFiles;
	}

	@Override
	public int getNumChangedFiles() {
		return numChangedFiles;
	}

	@Override
	public int getNumDeletedFiles() {
		return numDeletedFiles;
	}

	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	public Set<ECommitType> getCommitTypes() {
		// The stored property may be missing in older data, in which case the field is null.
		if (commitTypes == null) {
			// The property may be unset, but callers expect a non-null set
			return Collections.emptySet();
		}
		return commitTypes;
	}

	@Override
	public @Nullable Long getUploadTimestamp() {
		return uploadTimestamp;
	}

	@Override
	public String toString() {
		return revision + " " + getCommit() + " " + author + " " + mail + " " + message + " " + numAddedFiles + " add "
				+ numChangedFiles + " change " + numDeletedFiles + " delete";
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals, so that equal entries produce the same hash code.
		return Objects.hash(author, getCommit(), message, revision, numAddedFiles, numChangedFiles, numDeletedFiles,
				connectorIdentifier, mail, commitTypes, uploadTimestamp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof RepositoryLogEntry that) {
			// Checking canEqual on the other object keeps equality symmetric when a subclass
			// overrides canEqual to narrow what it equals.
			if (!that.canEqual(this)) {
				return false;
			}
			return Objects.equals(author, that.author) && Objects.equals(getCommit(),
					that.getCommit()) && Objects.equals(message, that.message) && Objects.equals(revision,
					that.revision) && Objects.equals(numAddedFiles,
					that.numAddedFiles) && Objects.equals(numChangedFiles,
					that.numChangedFiles) && Objects.equals(numDeletedFiles,
					that.numDeletedFiles) && Objects.equals(connectorIdentifier,
					that.connectorIdentifier) && Objects.equals(mail, that.mail) && Objects.equals(commitTypes,
					that.commitTypes) && Objects.equals(uploadTimestamp, that.uploadTimestamp);
		}
		return false;
	}

	/**
	 * Subclasses that add state to equals should override this so that a base entry never equals a
	 * subclass entry.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof RepositoryLogEntry;
	}
}
