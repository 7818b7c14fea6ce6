package com.melnevo.index.external.input.external_storage;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Reads the metadata (branch, timestamp, revision, partition) that is encoded in the paths of stored archives. */
public final class ArchiveMetadataExtractionUtils {

	private ArchiveMetadataExtractionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the first capture group of the first match of the pattern in the path, or empty if the pattern does not
	 * occur or captures nothing.
	 */
	public static Optional<String> extractFirstGroup(Pattern pattern, String path) {
		Matcher matcher = pattern.matcher(path);
		if (!matcher.find() || matcher.groupCount() < 1) {
			return Optional.empty();
		}
		return Optional.ofNullable(matcher.group(1)).filter(group -> !group.isEmpty());
	}
}
