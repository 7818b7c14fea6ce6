package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageRevisionUtils;

import java.util.List;
import java.util.Optional;

/**
 * Identifies the commit a certain archive belongs to. This is either a commit's revision or its branch and timestamp.
 */
public sealed interface ICommitIdentifier permits BranchAndTimestamp, Revision {

	/**
	 * Builds the commit identifier for the info of a single session. The session's revision is used if it is collision
	 * safe, otherwise the branch and timestamp of the session's commit.
	 */
	static ICommitIdentifier from(ExternalAnalysisSessionInfo session) {
		// An unsafe revision could match archives of other commits, so branch and timestamp are
		// used instead.
		return session.getRevision().filter(ExternalStorageRevisionUtils::isCollisionSafeRevision).<ICommitIdentifier>map(Revision::new)
				.orElseGet(() -> new BranchAndTimestamp(session.getCommit().getBranchName(),
						session.getCommit().getTimestamp()));
	}

	/**
	 * Builds the commit identifier for an archive path, preferring a revision over branch and timestamp.
	 */
	static Optional<ICommitIdentifier> extractFrom(String archivePath) {
		// Revision takes precedence; branch and timestamp are only tried when no revision is found
		// in the path.
		return Revision.extractFrom(archivePath).or(() -> BranchAndTimestamp.extractFrom(archivePath));
	}

	/**
	 * Configures the session builder with this identifier.
	 */
	ExternalAnalysisSessionInfo.Builder configureSession(ExternalAnalysisSessionInfo.Builder builder);

	/**
	 * Elements of the archive path identifying this commit.
	 */
	List<String> toPathElements();

	/**
	 * The archive index revision associated with this commit identifier.
	 */
	String indexRevision();

	/**
	 * Whether the archive path belongs to this commit.
	 */
	default boolean matchesArchivePath(String archivePath) {
		// Plain substring matching; the surrounding slashes keep one path element from matching a
		// longer one, e.g. "/main/" does not match "/main2/".
		return archivePath.contains(archivePathInfix());
	}

	/**
	 * Infix identifying the commit within external storage archive paths, built from {@link #toPathElements()}.
	 */
	default String archivePathInfix() {
		// For the elements "main" and "123" the infix is "/main/123/".
		return "/" + String.join("/", toPathElements()) + "/";
	}
}
