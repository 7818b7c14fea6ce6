/*
 * Rejects each added or modified file whose content, measured in UTF-8 bytes, exceeds a fixed
 * limit, while deleted files, given as null content, always pass.
 */
package com.melnevo.service.precommit.filters;

import java.util.Optional;

import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/** {@link IPreCommitUploadDataFilter} on the file size of files in a pre-commit upload. */
public class FileSizeLimitFilter extends PerFileFilterBase {

	private final long maxFileSize;

	public FileSizeLimitFilter(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		if (content == null) {
			// content is null if the file was deleted. Deleted files cannot be too large.
			return Optional.empty();
		}

		// Size is summed from code points rather than taken from String.length, so multi-byte
		// characters count fully; e.g. "aé€" is 1+2+3 = 6 bytes.
		int size = countUtf8Bytes(content);
		if (size <= maxFileSize) {
			return Optional.empty();
		}
		// Sizes are reported in kilobytes of 1000 bytes, e.g. 2500 bytes prints as 2.5 kB.
		String message = "File %s is with %s kB too large. The maximum allowed filesize is %s kB.".formatted(uniformPath,
				size / 1000d, maxFileSize / 1000d);
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(EPrecommit3ErrorType.FILE_SIZE_LIMIT, message,
				uniformPath,
				true));
	}

	private static int countUtf8Bytes(CharSequence string) {
		return string.codePoints().map(FileSizeLimitFilter::countUtf8Bytes).sum();
	}

	/**
	 * Maps one code point to its UTF-8 length by range; e.g. U+1F600 lies above 0xFFFF and takes 4
	 * bytes.
	 */
	private static int countUtf8Bytes(int codePoint) {
		if (codePoint <= 0x7F) {
			return 1;
		} else if (codePoint <= 0x7FF) {
			return 2;
		} else if (codePoint <= 0xFFFF) {
			return 3;
		} else {
			return 4;
		}
	}
}
