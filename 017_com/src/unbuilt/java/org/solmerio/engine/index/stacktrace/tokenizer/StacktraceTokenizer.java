package org.solmerio.engine.index.stacktrace.tokenizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * Tokenizer for stacktraces.
 */
public class StacktraceTokenizer {

	/**
	 * General exception for tokenization errors.
	 */
	public static class StacktraceTokenizerException extends Exception {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		private StacktraceTokenizerException(String message) {
			super(message);
		}
	}

	/** Pattern to extract token candidates from raw stacktrace strings. */
	private static final String TOKEN_DELIMITER = "[\r\n]+";

	/** Available token types for the tokenizer. */
	private final EnumSet<EStacktraceTokenType> tokenTypes;

	/** Constructor. */
	public StacktraceTokenizer(EnumSet<EStacktraceTokenType> tokenTypes) {
		this.tokenTypes = tokenTypes;
	}

	/** Extracts lines and trims them. */
	private static List<String> extractTokenCandidates(String input) {
		// Runs of CR and LF count as one break, so Windows and Unix line endings both yield one
		// candidate per line; candidates are trimmed so the token patterns need not allow leading
		// indentation.
		return Pattern.compile(TOKEN_DELIMITER).splitAsStream(input).map(String::trim).collect(Collectors.toList());
	}

	/**
	 * Generates {@link IStacktraceToken}s from a given raw stacktrace string.
	 *
	 * @return list of {@link IStacktraceToken}s.
	 * @throws StacktraceTokenizerException
	 *             if no matching {@link IStacktraceToken}, e.g. based on
	 *             regular expressions, can be found.
	 */
	public List<IStacktraceToken> getTokens(String input) throws StacktraceTokenizerException {
		List<String> tokenCandidates = extractTokenCandidates(input);
		List<IStacktraceToken> tokens = new ArrayList<>();

		for (String tokenCandidate : tokenCandidates) {
			boolean matchFound = false;
			// The first token type whose pattern matches the whole line wins, so the iteration
			// order of the enum set decides between overlapping patterns.
			for (EStacktraceTokenType currentTokenType : tokenTypes) {
				// The pattern is recompiled for every candidate and type; keep this in mind for
				// very long stacktraces.
				Matcher matcher = Pattern.compile(currentTokenType.getRegularExpression()).matcher(tokenCandidate);
				if (matcher.matches()) {
					tokens.add(currentTokenType.getTokenCreationFunction().apply(matcher));
					matchFound = true;
					break;
				}
			}
			// A single unrecognized line makes the whole input fail, and no partial token list is
			// returned.
			if (!matchFound) {
				throw new StacktraceTokenizerException("No matching token type found for \"" + tokenCandidate + "\".");
			}
		}
		return tokens;
	}
}
