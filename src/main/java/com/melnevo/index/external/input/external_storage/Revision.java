/*
 * Wraps a revision string as a commit identifier. extractFrom reads it from a path as the first
 * group of the shared revision pattern. The other methods pass it to the session builder, to the
 * index revision and to the "__revisions__/<revision>" segments placed after the date directory in
 * archive paths.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * {@link ICommitIdentifier} for a commit given by its {@link #revision} (e.g., a git/svn SHA or a revision number).
 */
public record Revision(String revision) implements ICommitIdentifier {

	private static final Pattern REVISION_PATTERN = Pattern.compile(ExternalStorageConstants.REVISION_EXTRACTION_PATTERN);

	public static Optional<ICommitIdentifier> extractFrom(String path) {
		return ArchiveMetadataExtractionUtils.extractFirstGroup(REVISION_PATTERN, path)
				.map(Revision::new);
	}

	@Override
	public ExternalAnalysisSessionInfo.Builder configureSession(ExternalAnalysisSessionInfo.Builder builder) {
		return builder.withRevision(revision);
	}

	@Override
	public List<String> toPathElements() {
		return List.of("__revisions__", revision);
	}

	@Override
	public String indexRevision() {
		return revision;
	}
}
