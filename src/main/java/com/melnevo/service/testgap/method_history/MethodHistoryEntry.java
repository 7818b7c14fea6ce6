package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Method history entry consists of sections.
 */
public class MethodHistoryEntry implements Comparable<MethodHistoryEntry> {
	/**
	 * Commit property.
	 */
	protected static final String COMMIT_PROPERTY = "commit";
	/**
	 * Uniform path property.
	 */
	protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	/**
	 * Author property.
	 */
	protected static final String AUTHOR_PROPERTY = "author";
	/**
	 * Message property.
	 */
	protected static final String MESSAGE_PROPERTY = "message";
	/**
	 * Revision property.
	 */
	protected static final String REVISION_PROPERTY = "revision";
	/**
	 * Method change type property.
	 */
	protected static final String METHOD_CHANGE_TYPE_PROPERTY = "methodChangeType";
	/**
	 * Start offset property.
	 */
	protected static final String START_OFFSET_PROPERTY = "startOffset";
	/**
	 * End offset property.
	 */
	protected static final String END_OFFSET_PROPERTY = "endOffset";
	/**
	 * Start line property.
	 */
	protected static final String START_LINE_PROPERTY = "startLine";
	/**
	 * End line property.
	 */
	protected static final String END_LINE_PROPERTY = "endLine";
	/**
	 * Method name property.
	 */
	protected static final String METHOD_NAME_PROPERTY = "methodName";
	/**
	 * Test partition property.
	 */
	protected static final String TEST_PARTITION_PROPERTY = "testPartition";
	/**
	 * Origin uniform path property.
	 */
	protected static final String ORIGIN_PATH_PROPERTY = "originPath";
	/**
	 * Origin method name property.
	 */
	protected static final String ORIGIN_METHOD_NAME_PROPERTY = "originMethodName";
	/**
	 * Connector identifier property.
	 */
	protected static final String CONNECTOR_IDENTIFIER_PROPERTY = "repositoryIdentifier";
	/**
	 * Test origin commit property.
	 */
	protected static final String TEST_ORIGIN_COMMIT_PROPERTY = "testOriginCommit";
	/**
	 * Extern branch method history entries property.
	 */
	protected static final String EXTERN_BRANCH_METHOD_HISTORY_ENTRIES_PROPERTY = "externBranchMethodHistoryEntries";
	/**
	 * Commit of the changing action.
	 */
	@JsonProperty
	private CommitDescriptor commit;
	/**
	 * Uniform path of the method.
	 */
	@JsonProperty
	public final UniformPath uniformPath;
	/**
	 * Commit author user name.
	 */
	@JsonProperty
	public final String author;
	/**
	 * Commit description message.
	 */
	@JsonProperty
	public final String message;
	/**
	 * Commit revision.
	 */
	@JsonProperty
	public final String revision;
	/**
	 * Type of the change.
	 */
	@JsonProperty
	public final EMethodChangeType methodChangeType;
	/**
	 * Current method start character offset within the containing file.
	 */
	@JsonProperty
	public final int startOffset;
	/**
	 * Current method end character offset within the containing file.
	 */
	@JsonProperty
	public final int endOffset;
	/**
	 * Current method start line within the containing file.
	 */
	@JsonProperty
	public final int startLine;
	/**
	 * Current method end line within the containing file.
	 */
	@JsonProperty
	public final int endLine;
	/**
	 * Current method name.
	 */
	@JsonProperty
	public final String methodName;
	/**
	 * Test partition name of the section.
	 */
	@JsonProperty
	public final @Nullable String testPartition;
	/**
	 * Uniform path of the origin of the change.
	 */
	@JsonProperty
	public final @Nullable String originPath;
	/**
	 * Method name of the origin of the renaming or moving.
	 */
	@JsonProperty
	public final @Nullable String originMethodName;
	/**
	 * Commit of the origin of the renaming or moving in the current branch.
	 */
	@JsonProperty
	public final @Nullable CommitDescriptor testOriginCommit;
	/**
	 * Id of the repository connector for the section.
	 */
	@JsonProperty("repositoryIdentifier")
	public final String connectorIdentifier;
	/**
	 * If present, merge branch history entries until branching point of them.
	 */
	@JsonProperty
	public final List<MethodHistoryEntry> externBranchMethodHistoryEntries;

	/**
	 * Constructor taking the commit data from a repository log entry.
	 */
	public MethodHistoryEntry(CommitDescriptor commit, UniformPath uniformPath, OffsetBasedRegion region,
							  int startLine, int endLine, String methodName,
							  RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType, String originPath,
							  String originMethodName, String testPartition, CommitDescriptor testOriginCommit,
							  List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// Author, message, revision and connector id are taken from the repository log entry, so
		// it must not be null; the region gives the character offsets.
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		this.author = repositoryLog.getAuthor();
		this.message = repositoryLog.getMessage();
		this.revision = repositoryLog.getRevision();
		this.connectorIdentifier = repositoryLog.getConnectorIdentifier();
		this.methodChangeType = methodChangeType;
		this.startOffset = region.getStart();
		this.endOffset = region.getEnd();
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;
		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	/**
	 * Constructor for Jackson from Json.
	 */
	@JsonCreator
	public MethodHistoryEntry(@JsonProperty CommitDescriptor commit, @JsonProperty UniformPath uniformPath,
							  @JsonProperty int startOffset, @JsonProperty int endOffset,
							  @JsonProperty int startLine, @JsonProperty int endLine, @JsonProperty String methodName,
							  @JsonProperty String author,
							  @JsonProperty String message, @JsonProperty String revision,
							  @JsonProperty("repositoryIdentifier") String connectorIdentifier,
							  @JsonProperty EMethodChangeType methodChangeType,
							  @JsonProperty String originPath, @JsonProperty String originMethodName,
							  @JsonProperty String testPartition, @JsonProperty CommitDescriptor testOriginCommit,
							  @JsonProperty List<MethodHistoryEntry> externBranchMethodHistoryEntries) {
		// Mirrors the other constructor field by field so that a serialized entry reads back to
		// the same values, including the repositoryIdentifier name.
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.startLine = startLine;
		this.endLine = endLine;
		this.methodName = methodName;
		this.author = author;
		this.message = message;
		this.revision = revision;
		this.connectorIdentifier = connectorIdentifier;
		this.methodChangeType = methodChangeType;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
		this.testOriginCommit = testOriginCommit;
		this.externBranchMethodHistoryEntries = externBranchMethodHistoryEntries;
	}

	/**
	 * Get commit.
	 */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Whether the method was added or modified by the commit.
	 */
	public boolean isEntryAddressingChange() {
		// Only added and modified count as touching the code; renames, moves and other change
		// types return false.
		return methodChangeType == EMethodChangeType.ADDED || methodChangeType == EMethodChangeType.MODIFIED;
	}

	@Override
	public String toString() {
		return commit + " " + uniformPath + '#' + methodName + ' ' + methodChangeType;
	}

	/**
	 * Get method change type.
	 */
	public EMethodChangeType getMethodChangeType() {
		return methodChangeType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MethodHistoryEntry that = (MethodHistoryEntry) o;
		// Equality rests only on commit and change type, so two entries for different methods or
		// paths in the same commit with the same change type are equal; this matches compareTo and
		// hashCode, and sorted sets keep only one of them.
		return Objects.equals(commit, that.commit) && methodChangeType == that.methodChangeType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(commit, methodChangeType);
	}

	@Override
	public int compareTo(@NonNull MethodHistoryEntry other) {
		// Ordering is by commit first and then by the enum declaration order of the change type; a
		// null commit on either side throws here.
		int commitComparison = this.commit.compareTo(other.getCommit());
		if (commitComparison != 0) {
			return commitComparison;
		}
		// Enum compareTo follows declaration order, so reordering the constants of
		// EMethodChangeType changes how entries of one commit are sorted.
		return this.methodChangeType.compareTo(other.methodChangeType);
	}
}
