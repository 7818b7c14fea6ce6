package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Provide debugging information for TokenElements. */
@Path("api/projects/{project}/debug/content/{uniformPath}")
public class TokenElementDebugService extends ApiBase {

	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/** Get debugging information for TokenElements. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get token element internals", description = "Returns a string representation of a token element, "
			+ "supporting various representations.", tags = "Debugging")
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since "
					+ "1970) for which the data should be provided. This can optionally be "
					+ "prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@QueryParam("representation") @DefaultValue("TEXT") ERepresentation representation,
			@QueryParam("pre-commit-id") @Nullable String preCommitId)
			throws StorageException {
		if (preCommitId != null) {
			// A pre-commit id replaces any given commit with the head of that user's pre-commit
			// branch; Long.MAX_VALUE selects its latest state.
			commit = new UnresolvedCommitDescriptor(PreCommitUtils.createPreCommit3BranchNameForCommitId(getUser().getUsername(), preCommitId), Long.MAX_VALUE);
		}

		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				determineHistoryOption(commit));
		// An unknown path yields HTTP 404 instead of a null body.
		TokenElementInfo tokenElement = (TokenElementInfo) index.getValue(uniformPath);
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement, representation);
	}

	private static class TokenAnonymizer implements Function<IToken, String> {

		// Used to ensure each original identifier gets replaced by a unique mask
		private final Map<String, String> nameMap = new HashMap<>();

		@Override
		public String apply(IToken token) {
			// One map per anonymizer instance, so the same identifier text gets the same mask
			// within one rendering only. The mask pairs the letter sequence with the map size,
			// e.g. the third new name becomes "Cid2".
			if (token.getType() == ETokenType.IDENTIFIER
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				// we use a common mask for all identifiers, independent
				// of whether they originate from the same entity
				return nameMap.computeIfAbsent(token.getText(), s ->
						uniqueString(nameMap.size()) + "id" + nameMap.size());
			} else if (token.getType() == ETokenType.STRING_LITERAL) {
				return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll("literal");
			} else if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll("comment");
			} else {
				return token.getText();
			}
		}
	}

	/** Builds a representation for tokenElement in the given representationFormat */
	public static String buildRepresentation(TokenElementInfo tokenElement, ERepresentation representation) {

		switch (representation) {
		case TEXT:
			return tokenElement.getText();
		case TOKEN:
			return StringUtils.concat(tokenElement.getTokens(), "\n");
		case AST:
			return StringUtils.concat(tokenElement.getShallowEntitiesWithoutPreprocessorTokens(), "");
		case RAW_AST:
			return StringUtils.concat(tokenElement.getRawShallowEntities(), "");
		case ANONYMIZED:
			// For the raw tokens the stream is its own original, so every distance is measured
			// against the direct neighbour.
			return prettyPrint(tokenElement.getRawTokens(), tokenElement.getRawTokens(), new TokenAnonymizer());
		case PREPROCESSED:
			// The preprocessed stream is laid out against the unpreprocessed tokens, so
			// macro-expanded parts are spaced by where their origin sat in the source.
			return prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), IToken::getText);
		case PREPROCESSED_ANONYMIZED:
			return prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), new TokenAnonymizer());
		default:
			throw new IllegalArgumentException("Unknown representation: " + representation);
		}
	}

	/**
	 * Returns a unique character sequence for the given non-negative index, built from upper case letters starting at
	 * 'A'.
	 */
	private static String uniqueString(int index) {
		// Negative indices would never leave the loop correctly and produce no letters, so they
		// are rejected up front.
		CCSMAssert.isTrue(index >= 0, "indices must be non-negative");
		if (index == 0) {
			return "A";
		}

		StringBuilder sb = new StringBuilder();
		int uppercaseRange = 25;
		while (index > 0) {
			// The base is 25, so 'Z' is never produced and the digits come out least significant
			// first, e.g. 26 gives 26 % 25 = 1 -> 'B', then 1 -> 'B', i.e. "BB". The result only
			// needs to be distinct per index, not ordered.
			sb.append((char) ((index % uppercaseRange) + (int) 'A'));
			index /= uppercaseRange;
		}

		return sb.toString();
	}

	private static String prettyPrint(List<IToken> tokens, List<IToken> originalTokens,
			Function<IToken, String> tokenTextModifier) {
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		StringBuilder prettyPrintedText = new StringBuilder();
		int currentLine = 0;

		// Runs of letters, digits and spaces are collapsed into one placeholder each, so
		// punctuation, quotes and escapes keep the literal's or comment's shape.
		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens, tokenIndex, originalTokens);
			IToken token = tokens.get(tokenIndex);

			// Because macro tokens have no line number and everything after the first one has offset one lower, merely
			// using the offset for checking line distance does not work.
			if (isNoMacro.test(token)) {
				// Lines are padded up to the token's line number, so output line N matches source
				// line N; a token on an earlier line adds no break and is simply appended.
				while (token.getLineNumber() > currentLine) {
					prettyPrintedText.append("\n");
					currentLine++;
				}
			}

			// The distance can turn negative, e.g. when tokens sit across lines in an unexpected
			// order, so it is clamped to zero spaces.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);

			if (isNoMacro.test(token)) {
				// Multi-line tokens such as block comments advance the line counter by their
				// embedded breaks, so the next token does not get extra blank lines.
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}

		return prettyPrintedText.toString();
	}

	private static int calculateDistanceToPreviousToken(List<IToken> tokens, int tokenIndex,
			List<IToken> originalTokens) {
		if (tokenIndex == 0) {
			return 0;
		}

		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);

		int distanceToPrevious;
		IToken token = tokens.get(tokenIndex);
		int originalIndex = CollectionUtils.indexOfFirstMatch(originalTokens,
				originalToken -> tokensAreEqual(originalToken, token));

		// Position in the original stream is found by offset and origin, not by index, because
		// preprocessing inserts and removes tokens; a result of -1 or 0 falls through to the plain
		// neighbour check.
		if (originalIndex > 0 && !tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			// Macro arguments are not directly before the current one but instead followed by multiple macro body token
			// from the same macro and thus not actually in the original list of tokens, so we instead check whether the
			// previous original token differs
			IToken previousToken = originalTokens.get(originalIndex - 1);
			// The offset gap minus one counts the characters strictly between the two tokens;
			// subtracting the line difference removes the newlines, which prettyPrint emits
			// separately. Example: previous ends at 9, token starts at 14 on the next line, giving
			// 4 chars minus 1 break = 3 spaces.
			int charsInBetween = (token.getOffset() - (previousToken.getEndOffset() + 1));
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = (token.getOffset() - (previousToken.getEndOffset() + 1));
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else {
			// Gaps next to macro tokens cannot be measured from offsets, so a single space is
			// used.
			distanceToPrevious = 1;
		}

		return distanceToPrevious;
	}

	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		// Offset alone is not unique after preprocessing, since included or expanded tokens share
		// offsets from different origins, so the origin id must match too.
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}

	/**
	 * The possible form of representation for a Token Element
	 */
	@ExportToTypeScript
	public enum ERepresentation {
		/** Will return the models plain text */
		TEXT,
		/** Will return the entities tokens */
		TOKEN,
		/** Will return the models ast */
		AST,
		/** Will return the models ast of the raw token stream */
		RAW_AST,
		/** Will format the raw tokens and anonymize them */
		ANONYMIZED,
		/** Will format the tokens according to the original representation */
		PREPROCESSED,
		/** Will format the tokens according to the original representation and anonymize them */
		PREPROCESSED_ANONYMIZED
	}
}
