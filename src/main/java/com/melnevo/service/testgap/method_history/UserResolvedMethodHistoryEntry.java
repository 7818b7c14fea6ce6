/*
 * Holds one method-history entry together with the user its author name resolves to, kept in a
 * nullable resolvedAuthor field that Jackson writes out. One constructor builds the entry from a
 * repository log entry and a line region and runs the alias lookup once. The other, used by
 * Jackson, rebuilds an entry from its flat serialized fields and takes resolvedAuthor as given, so
 * reading an entry back needs no UserAliasLookup.
 */
package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.user.UserAliasLookup;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

public class UserResolvedMethodHistoryEntry extends MethodHistoryEntry {

	/**
	 * Null when the author string matched no known user.
	 */
	@JsonProperty
	private final @Nullable User resolvedAuthor;

	public UserResolvedMethodHistoryEntry(CommitDescriptor commit, UniformPath uniformPath, OffsetBasedRegion region,
										  LineBasedRegion lineRegion, String methodName,
										  RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
										  String originPath, String originMethodName, String testPartition,
										  CommitDescriptor testOriginCommit, List<MethodHistoryEntry> externBranchMethodHistoryEntries,
										  UserAliasLookup userAliasLookup) {
		// The line region is split into its start and end lines because the superclass constructor
		// takes them as separate values.
		super(commit, uniformPath, region, lineRegion.getStart(), lineRegion.getEnd(), methodName, repositoryLog,
				methodChangeType, originPath, originMethodName, testPartition, testOriginCommit, externBranchMethodHistoryEntries);

		// Reads the author field that the superclass constructor has just set, so this lookup must
		// come after the super call; an empty lookup result is stored as null.
		resolvedAuthor = userAliasLookup.resolveUser(author).orElse(null);
	}

	/**
	 * The repository identifier is serialized under the name repositoryIdentifier but is passed on
	 * to the superclass as the connector identifier.
	 */
	@JsonCreator
	public UserResolvedMethodHistoryEntry(
			@JsonProperty CommitDescriptor commit,
			@JsonProperty UniformPath uniformPath,
			@JsonProperty int startOffset,
			@JsonProperty int endOffset,
			@JsonProperty int startLine,
			@JsonProperty int endLine,
			@JsonProperty String methodName,
			@JsonProperty String author,
			 @JsonProperty String message,
			 @JsonProperty String revision,
			 @JsonProperty("repositoryIdentifier") String connectorIdentifier,
			 @JsonProperty EMethodChangeType methodChangeType,
			 @JsonProperty String originPath,
			 @JsonProperty String originMethodName,
			 @JsonProperty String testPartition,
			 @JsonProperty CommitDescriptor testOriginCommit,
			 @JsonProperty List<MethodHistoryEntry> externBranchMethodHistoryEntries,
			 @JsonProperty @Nullable User resolvedAuthor) {
		super(commit, uniformPath, startOffset, endOffset, startLine, endLine, methodName, author, message, revision, connectorIdentifier, methodChangeType, originPath, originMethodName, testPartition, testOriginCommit, externBranchMethodHistoryEntries);
		this.resolvedAuthor = resolvedAuthor;
	}

}
