/*
 * Serves a debug endpoint that returns one stored token element as a string, in the representation
 * chosen by a query parameter that defaults to TEXT. TEXT is read from BasicTokenElementIndex.
 * Every other representation loads a TokenElementInfo from TokenElementIndex and goes through
 * buildRepresentation. The pretty-printing representations rebuild the source layout from token
 * offsets and line numbers. To do this, they look up each displayed token in an original token
 * list to decide how much whitespace to put before it. They can also pass the tokens through
 * TokenAnonymizer, which masks identifiers, comments and literals.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Debugging service for tokenized content */
@Path(
		"api/projects/{project}/tokens/debug/content/{uniformPath}"
)
public class TokenElementDebugService extends ApiBase {

	/**
	 * Matches runs of letters, digits and spaces; applyAnonymizationPattern swaps each run for a
	 * fixed label while other characters stay, so the comment "// fix this" becomes "//comment".
	 */
	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/**
	 * A new instance is created on each buildRepresentation call, so one IdentifierAnonymizer
	 * serves every identifier of a single response.
	 */
	private static class TokenAnonymizer implements Function<IToken, String> {
		private final IdentifierAnonymizer anonymizer = new IdentifierAnonymizer();

		@Override
		public String apply(IToken token) {
			String tokenText;
			// The token class is checked first; only tokens that are neither identifiers nor
			// comments are matched on their exact type, and unlisted types keep their original
			// text.
			switch (token.getType().getTokenClass()) {
				case IDENTIFIER -> tokenText = anonymizer.anonymize(token.getText());
				case COMMENT -> tokenText = applyAnonymizationPattern(token, "comment");
				default -> {
					switch (token.getType()) {
						case STRING_LITERAL -> tokenText = applyAnonymizationPattern(token, "literal");
						case JSX -> tokenText = applyAnonymizationPattern(token, "jsx");
						case TEMPLATE_LITERAL -> tokenText = applyAnonymizationPattern(token, "template");
						case UNTERMINATED_TEMPLATE_LITERAL -> tokenText =
								applyAnonymizationPattern(token, "unterminated_template");
						default -> tokenText = token.getText();
					}
				}
			}
			return tokenText;
		}
	}

	@ExportToTypeScript
	public enum ERepresentation {
		TEXT,
		TOKEN,
		AST,
		RAW_AST,
		ANONYMIZED,
		PREPROCESSED,
		PREPROCESSED_ANONYMIZED
	}

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get token element internals",
			description = "Returns a string representation of a token element, supporting various representations.",
			tags = {"Debugging"}
	)
	public String getDebugContent(
			@PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(
					description = "Commit for which the data should be provided."
			)
			@QueryParam("t") UnresolvedCommitDescriptor commit, @DefaultValue("TEXT") @QueryParam("representation") ERepresentation representation
	) throws StorageException {
		// The commit is resolved before branching, so every representation reads the same point in
		// history.
		HistoryAccessOption historyAccessOption = determineHistoryOptionExact(commit);
		// TEXT looks the element up by the string form of the path in the basic index and skips
		// the full token element.
		if (representation == ERepresentation.TEXT) {
			return getTextIncludingHiddenElements(uniformPath, openProjectIndex(BasicTokenElementIndex.class, historyAccessOption));
		}
		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(), historyAccessOption);

		TokenElementInfo tokenElement = index.getTokenElementByPath(uniformPath);
		// A missing element becomes a NotFoundException rather than a null response.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement, representation);
	}

	/**
	 * Gets the raw content of an element (which can also be an element with subelements).
	 */
	private static String getTextIncludingHiddenElements(UniformPath uniformPath,
			BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		BasicTokenElementInfo tokenElement = basicTokenElementIndex.getTokenElement(uniformPath.toString());
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return tokenElement.getText();
	}

	/**
	 * All seven enum values have a case, so the switch expression yields a value for every
	 * non-null representation.
	 */
	public static String buildRepresentation(TokenElementInfo tokenElement, ERepresentation representation) {
		return switch (representation) {
			case TEXT -> tokenElement.getText();
			case TOKEN -> StringUtils.concat(tokenElement.getTokens(), "\n");
			case AST -> StringUtils.concat(tokenElement.getShallowEntitiesWithoutPreprocessorTokens(), "");
			case RAW_AST -> StringUtils.concat(tokenElement.getRawShallowEntities(), "");
			// Raw tokens serve as both lists, so each token finds itself in the original list and
			// spacing follows its own predecessor.
			case ANONYMIZED -> prettyPrint(tokenElement.getRawTokens(), tokenElement.getRawTokens(), new TokenAnonymizer());
			// Preprocessed tokens are compared against getTokens, so tokens whose neighbours
			// differ between the two lists take their spacing from the original order.
			case PREPROCESSED -> prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), IToken::getText);
			case PREPROCESSED_ANONYMIZED ->
					prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), new TokenAnonymizer());
		};
	}

	/**
	 * Writes tokens in order, mapping each one through tokenTextModifier. Before a non-macro
	 * token, it emits newlines until currentLine reaches that token's line number. Multi-line text
	 * of a non-macro token advances currentLine by its newline count. Macro tokens never trigger
	 * or count line breaks, so they stay on the current output line.
	 */
	private static String prettyPrint(List<IToken> tokens, List<IToken> originalTokens,
			Function<IToken, String> tokenTextModifier) {
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		StringBuilder prettyPrintedText = new StringBuilder();
		int currentLine = 0;
		for (int tokenIndex = 0; tokenIndex < tokens.size(); tokenIndex++) {
			int distanceToPrevious = calculateDistanceToPreviousToken(tokens, tokenIndex, originalTokens);
			IToken token = tokens.get(tokenIndex);
			if (isNoMacro.test(token)) {
				while (token.getLineNumber() > currentLine) {
					prettyPrintedText.append("\n");
					currentLine++;
				}
			}
			// Negative distances are clamped to zero spaces.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);
			if (isNoMacro.test(token)) {
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}
		return prettyPrintedText.toString();
	}

	/**
	 * Gives the number of spaces to put before the token at tokenIndex. The first token gets 0,
	 * and a macro token on either side gives a single space. Otherwise the gap is measured in
	 * source offsets, either to the previous displayed token or to the token's predecessor in
	 * originalTokens.
	 */
	private static int calculateDistanceToPreviousToken(List<IToken> tokens, int tokenIndex,
			List<IToken> originalTokens) {
		if (tokenIndex == 0) {
			return 0;
		}
		int distanceToPrevious;
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		IToken token = tokens.get(tokenIndex);
		// A result of 0 or below skips the first branch, covering a token that is first in the
		// original list or not found there.
		int originalIndex =
				CollectionUtils.indexOfFirstMatch(originalTokens, originalToken -> tokensAreEqual(originalToken, token));
		// When the original predecessor differs from the displayed predecessor, the gap is
		// measured to the original one.
		if (originalIndex > 0 && !tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			IToken previousToken = originalTokens.get(originalIndex - 1);
			// Line breaks are subtracted because prettyPrint writes them as newlines. Example: the
			// previous token ends at offset 10 and this token starts at 15 on the next line,
			// giving 15 - 11 - 1 = 3 spaces.
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else {
			// A single space keeps a macro token apart from its neighbour, since its offsets
			// cannot be compared with the surrounding source.
			distanceToPrevious = 1;
		}
		return distanceToPrevious;
	}

	private static String applyAnonymizationPattern(IToken token, String replacement) {
		return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll(replacement);
	}

	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		// Identity is judged by offset and origin, not by text, so repeated identical tokens at
		// different positions stay distinct.
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}

}
