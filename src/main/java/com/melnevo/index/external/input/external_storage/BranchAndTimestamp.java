/*
 * Identifies a commit by branch name and numeric timestamp, parsed from an archive path with two
 * configured regexes. It maps the commit back to path segments, to a session commit descriptor and
 * to a revision string made from the timestamp.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;

public record BranchAndTimestamp(String branch, long timestamp) implements ICommitIdentifier {

	private static final Pattern BRANCH_PATTERN = Pattern.compile(ExternalStorageConstants.BRANCH_EXTRACTION_PATTERN);
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(ExternalStorageConstants.TIMESTAMP_EXTRACTION_PATTERN);

	public static Optional<ICommitIdentifier> extractFrom(String path) {
		// Both patterns must match and the timestamp group must parse as a long, otherwise the
		// result is empty; e.g. a timestamp group of "12a" gives empty even though the branch
		// matched.
		return ArchiveMetadataExtractionUtils.extractFirstGroup(BRANCH_PATTERN, path)
				.flatMap(branch -> ArchiveMetadataExtractionUtils.extractFirstGroup(TIMESTAMP_PATTERN, path)
						.flatMap(BranchAndTimestamp::parseTimestamp)
						.map(timestamp -> new BranchAndTimestamp(branch, timestamp)));
	}

	private static Optional<Long> parseTimestamp(String string) {
		try {
			return Optional.of(Long.parseLong(string));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	@Override
	public ExternalAnalysisSessionInfo.Builder configureSession(ExternalAnalysisSessionInfo.Builder builder) {
		return builder.withCommit(new CommitDescriptor(branch, timestamp));
	}

	@Override
	public List<String> toPathElements() {
		// For branch "main" and timestamp 1700 this yields __branches__, main, __timestamps__,
		// 1700.
		return List.of("__branches__", branch, "__timestamps__", indexRevision());
	}

	@Override
	public String indexRevision() {
		return Long.toString(timestamp);
	}
}
