/*
 * Serves REST endpoints under a project's architecture external uploads, all backed by the
 * ExternalArchitectureUploadIndex. getArchitectureUploadCommits pairs every commit in the index
 * with its upload record, and the other endpoints reuse it. getArchitectures counts those pairs
 * per uniform path, and getArchitectureCommitUploadInfos filters them for one architecture and
 * labels each one as add/edit or delete. getArchitectureCommitUploadInfo first maps the requested
 * commit to an upload commit through getUploadCommit and then looks up that commit's record. No
 * endpoint writes to the index.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * API for Architecture Import and Export.
 */
@Path("api/projects/{project}/external-uploads/architectures")
public class ArchitectureExternalUploadInfoService extends ApiBase {

	/**
	 * Returns all uploaded architectures of the project together with their number of upload commits.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all architectures with commit count", description = "Returns architecture uniform paths and the number of commits per architecture for the project.", tags = "Architecture")
	public List<ArchitectureWithCommitCount> getArchitectures(@PathParam("project") PublicProjectId projectId)
			throws StorageException {
		ExternalArchitectureUploadIndex externalArchitectureUploadIndex = getProjectStorageSystem(projectId)
				.openProjectIndex(ExternalArchitectureUploadIndex.class, null);
		// Each upload commit adds one to the count of every uniform path its record lists, so the
		// count is the number of upload commits that mention the path. For example, commit A
		// listing {x, y} and commit B listing {x} give x=2 and y=1.
		Map<String, Long> uniformPathToCommitCount = getArchitectureUploadCommits(
				externalArchitectureUploadIndex)
						.flatMapStream(uploadInfo -> uploadInfo.architectureUploadInfo.getUniformPaths().stream())
						.collect(Collectors.groupingBy(
								Function.identity(), Collectors.counting()));
		// The grouping map has no defined order, so the entries are sorted by uniform path to give
		// callers a stable ascending list.
		return uniformPathToCommitCount.entrySet().stream()
				.map(entry -> new ArchitectureWithCommitCount(entry.getKey(), entry.getValue()))
				.sorted(Comparator.comparing(info -> info.uniformPath))
				.collect(Collectors.toList());
	}

	/**
	 * Builds a lazy stream over a single element, the index, expands that element into its commits
	 * and looks up each commit's upload record. A StorageException raised by getCommits or
	 * getExternalUpload surfaces only when the caller runs a terminal operation such as collect.
	 */
	static IStreamWithException<ArchitectureCommitUploadInfo, StorageException> getArchitectureUploadCommits(
			ExternalArchitectureUploadIndex externalArchitectureUploadIndex) {
		return IStreamWithException.of(externalArchitectureUploadIndex)
				.withException(StorageException.class)
				.map(ExternalArchitectureUploadIndex::getCommits)
				.flatMapStream(Collection::stream)
				.map(commit -> new ArchitectureCommitUploadInfo(
						externalArchitectureUploadIndex.getExternalUpload(commit), commit));
	}

	/**
	 * Returns all architecture upload infos for the specified project and architecture.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{architecture}/commits")
	@Operation(summary = "Get all architecture upload infos", description = "Returns architecture upload infos for the project.", tags = "Architecture")
	public List<CommitWithUserName> getArchitectureCommitUploadInfos(
			@PathParam("architecture") UniformPath architecture) throws StorageException {
		// The architecture is turned into its string form once, because the upload records hold
		// plain strings and both containsArchitecture and the deleted list are checked against
		// that string.
		String stringPath = architecture.toStringAsMigrationFrontier();
		return getArchitectureUploadCommits(openProjectIndex(ExternalArchitectureUploadIndex.class, null))
				.filter(uploadInfo -> uploadInfo.architectureUploadInfo.containsArchitecture(stringPath))
				.map(uploadInfo -> {
					// A commit is labelled ADD_EDIT unless its record lists this path among the
					// deleted architectures. Because of the filter above, every commit that
					// reaches this point mentions the path in some way.
					EUploadCommitType commitType = EUploadCommitType.ADD_EDIT;
					if (uploadInfo.architectureUploadInfo.getDeletedArchitectures().contains(stringPath)) {
						commitType = EUploadCommitType.DELETE;
					}
					// The flat result keeps only the branch, timestamp, uploader name and type,
					// not the whole upload record.
					return new CommitWithUserName(uploadInfo.commit, uploadInfo.architectureUploadInfo.getUsername(), commitType);
				})
				.sorted(Comparator.comparing(CommitWithUserName::getTimestamp).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the {@link ArchitectureCommitUploadInfo} for the given upload or analysis commit.
	 */
	@GET
	@Path("{commit}")
	@Operation(summary = "Get architecture upload info", description = "Returns the architecture upload info for the specified commit. The commit can be the upload or analysis commit.", tags = "Architecture", responses = {
			@ApiResponse(responseCode = "204", description = "No architecture upload exists at this commit.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable ArchitectureCommitUploadInfo getArchitectureCommitUploadInfo(
			@Parameter(description = "The upload commit or its analysis commit.") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// An empty result, which getUploadCommit returns for HEAD, is answered with null, and the
		// endpoint documents null as 204 (no upload at this commit).
		Optional<CommitDescriptor> uploadCommit = getUploadCommit(commit);
		if (uploadCommit.isEmpty()) {
			return null;
		}
		ExternalArchitectureUploadIndex externalArchitectureUploadIndex = openProjectIndex(
				ExternalArchitectureUploadIndex.class, null);
		// Returns null as well when the resolved commit has no upload record in the index.
		return externalArchitectureUploadIndex.tryGetExternalUpload(uploadCommit.get())
				.map(architectureUploadInfo -> new ArchitectureCommitUploadInfo(architectureUploadInfo,
						uploadCommit.get()))
				.orElse(null);
	}

	/**
	 * Maps the requested commit to an upload commit. References to a parent commit and the
	 * include-external-uploads flag are rejected with 400, HEAD gives empty, and a missing branch
	 * falls back to the project's default branch. The resulting branch and timestamp pair is then
	 * looked up as an analysis commit: if it maps back to an original upload commit, that commit
	 * is returned, and otherwise the pair itself is treated as the upload commit.
	 */
	private Optional<CommitDescriptor> getUploadCommit(UnresolvedCommitDescriptor commit) throws StorageException {
		// A parent index above zero or included external uploads would point at a commit other
		// than the one the upload was stored under, so the request fails instead of being
		// resolved.
		if (commit.getParentIndex() > 0 || commit.isIncludeExternalUploads()) {
			throw new BadRequestException(
					"Commit " + commit + " must neither reference a parent commit nor include external uploads.");
		}
		if (commit.isHead()) {
			return Optional.empty();
		}
		String branchName = commit.getBranchName();
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}
		// Only the branch and timestamp are carried over. For example, a request with timestamp
		// 1000 and no branch becomes (default branch, 1000).
		CommitDescriptor namedCommit = new CommitDescriptor(branchName, commit.getTimestamp());
		return Optional.of(ExternalArchitectureUploadIndex.valueRetriever(getProjectStorageSystem())
				.getOriginalCommit(namedCommit)
				.orElse(namedCommit));
	}

	/**
	 * Binds an {@link ArchitectureUploadInfo} to its upload commit.
	 */
	public static class ArchitectureCommitUploadInfo {

		/** Record in {@link ExternalArchitectureUploadIndex} */
		@JsonProperty
		public final ArchitectureUploadInfo architectureUploadInfo;
		/** Commit of the record */
		@JsonProperty
		public final CommitDescriptor commit;

		/**
		 * Constructor.
		 */
		@JsonCreator
		public ArchitectureCommitUploadInfo(
				@JsonProperty ArchitectureUploadInfo architectureUploadInfo,
				@JsonProperty CommitDescriptor commit) {
			this.architectureUploadInfo = architectureUploadInfo;
			this.commit = commit;
		}
	}

	/**
	 * Enum containing all types of a commit including uploaded architectures.
	 */
	@ExportToTypeScript
	public enum EUploadCommitType {
		/** Commit is of a architecture upload which contains added or edited architectures */
		ADD_EDIT("add/edit"),
		/** Commit is of a architecture upload which contains deleted architectures */
		DELETE("delete"),
		;

		private final String readableName;

		EUploadCommitType(String readableName) {
			this.readableName = readableName;
		}
	}

	/**
	 * Wrapper class for a commit containing user name and type of commit.
	 */
	public static class CommitWithUserName {
		@JsonProperty
		private final EUploadCommitType commitType;
		@JsonProperty
		private final String branchName;
		@JsonProperty
		private final long timestamp;
		@JsonProperty
		private final String userName;

		/**
		 * Jackson creates the object through this constructor and then assigns the annotated
		 * fields from the JSON it reads, so these nulls and the zero are only initial values.
		 */
		@JsonCreator
		@VisibleForTesting
		private CommitWithUserName() {
			commitType = null;
			branchName = null;
			userName = null;
			timestamp = 0;
		}

		/**
		 * Copies branch and timestamp out of the descriptor so that the serialized form is flat.
		 */
		private CommitWithUserName(CommitDescriptor commit, String userName, EUploadCommitType commitType) {
			this.branchName = commit.getBranchName();
			this.timestamp = commit.getTimestamp();
			this.userName = userName;
			this.commitType = commitType;
		}

		/**
		 * Used as the sort key, in descending order, in getArchitectureCommitUploadInfos.
		 */
		public long getTimestamp() {
			return timestamp;
		}

		public String getBranchName() {
			return branchName;
		}
	}

	/**
	 * One row of getArchitectures: a uniform path and the number of upload commits that mention
	 * it.
	 */
	private record ArchitectureWithCommitCount(@JsonProperty String uniformPath, @JsonProperty long commitCount) {}

}
