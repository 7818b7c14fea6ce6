package com.melnevo.index.repository.artifact_store;

import com.melnevo.commons.lang.ToStringHelpers;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Extract an item path, such as a date or a revision path, from the full item path using a regular expression specified
 * in the project config.
 */
public class PatternBasedItemPathExtractor implements IPatternBasedExtractor {

	/** The pattern used to extract the item path. */
	private final Pattern extractionPattern;

	/**
	 * Must contain the type of item path being extracted, i.e. "date" or "revision path". Used for error reporting
	 * purposes.
	 */
	private final String extractedItemDescription;

	private PatternBasedItemPathExtractor(Pattern extractionPattern, String extractedItemDescription) {
		this.extractionPattern = extractionPattern;
		this.extractedItemDescription = extractedItemDescription;
	}

	/**
	 * Create a pattern based revision path extractor which extracts the artifact revision path from an artifact by searching
	 * the specified patternIndex in the full item path. The first captured group will be used for the artifact revision path;
	 * If the patternIndex contains no capture groups the whole match will be used.
	 *
	 * @param pattern                 the pattern used to extract the revision path of the artifact
	 * @param extractedItemDescription rephrased "item path" in respect to the extracted property like "revision path" or "date".
	 *                                Used for error logging.
	 */
	public static PatternBasedItemPathExtractor create(String pattern, String extractedItemDescription) throws RepositoryException {
		try {
			return new PatternBasedItemPathExtractor(Pattern.compile(pattern), extractedItemDescription);
		} catch (PatternSyntaxException e) {
			// Invalid patterns from the configuration surface as a RepositoryException at creation
			// time, not on first extraction.
			throw new RepositoryException(e);
		}
	}

	@Override
	public String extractFrom(String fullPath) throws ExtractionFailedException {
		Matcher matcher = extractionPattern.matcher(fullPath);
		// find searches anywhere in the path rather than requiring the whole path to match.
		if (!matcher.find()) {
			throw new ExtractionFailedException(extractedItemDescription, extractionPattern, fullPath);
		}

		// Without capture groups the whole match is used; otherwise only group 1, even if the
		// pattern defines more groups.
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}
		return matcher.group(1);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
