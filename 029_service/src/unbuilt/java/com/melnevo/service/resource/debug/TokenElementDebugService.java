/*
 * Serves a debug endpoint that returns a token element of a project file as plain text, rendered
 * in one of several representations chosen by a query parameter. The request resolves a commit, or
 * a per-user pre-commit branch when a pre-commit id is given, opens the token element index there
 * and looks up the element by uniform path. buildRepresentation then either concatenates stored
 * tokens or entities, or calls prettyPrint, which rebuilds source-like text from a token list.
 * prettyPrint places tokens using their line numbers and offsets, compared against a second
 * reference token list, and can pass each token through TokenAnonymizer, which masks identifiers,
 * comments and literal-like tokens.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.repository.PreCommitUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.IToken;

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

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Provides a REST API endpoint to fetch tokenElement content for debugging purposes
 */
@Path("api/projects/{project}/tokens/debug/content/{uniformPath}")
public class TokenElementDebugService extends ApiBase {

	/**
	 * Matches runs of Unicode letters, digits and spaces; punctuation is kept. For example, for a
	 * comment the text "Hello, world!" becomes "comment,comment!".
	 */
	private static final Pattern ANONYMIZATION_PATTERN = Pattern.compile("[\\p{L}\\d ]+");

	/**
	 * Returns the content of a token element according to the requested representation type.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@io.swagger.v3.oas.annotations.Operation(
		summary = "Get token element internals",
		description = "Returns a string representation of a token element, supporting various representations.",
		tags = "Debugging"
	)
	public String getDebugContent(
		@PathParam("uniformPath") UniformPath uniformPath, @io.swagger.v3.oas.annotations.Parameter(
		description = "This parameter can be used to pass a timestamp giving the time (in " +
			"milliseconds since 1970) for which the data should be provided. This can" +
			" optionally be prefixed by the name of the branch, followed by a colon."
	) @QueryParam("t") UnresolvedCommitDescriptor commit, @QueryParam("representation") @DefaultValue("TEXT")
	ERepresentation representation, @QueryParam("pre-commit-id") @Nullable String preCommitId
	) throws StorageException {
		// A pre-commit id overrides any "t" value: the commit becomes this user's pre-commit
		// branch for that id, with the largest possible timestamp.
		if (preCommitId != null) {
			commit = new UnresolvedCommitDescriptor(
				PreCommitUtils.createPrecommitBranchNameForCommitId(getUser().getUsername(), preCommitId),
				Long.MAX_VALUE);
		}

		TokenElementIndex index = TokenElementIndex.open(getProjectStorageSystem(), determineHistoryOption(commit));

		TokenElementInfo tokenElement = index.getTokenElementByPath(uniformPath);
		// A missing element becomes an HTTP 404 instead of a null body.
		if (tokenElement == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return buildRepresentation(tokenElement, representation);
	}

	@ExportToTypeScript
	public enum ERepresentation {
		/**
		 * Parsed from the "representation" query parameter, which defaults to TEXT.
		 */
		TEXT, TOKEN, AST, RAW_AST, ANONYMIZED, PREPROCESSED, PREPROCESSED_ANONYMIZED
	}

	/**
	 * buildRepresentation creates a new instance for each call, so whatever state the held
	 * IdentifierAnonymizer keeps lasts for one rendering only.
	 */
	private static class TokenAnonymizer implements Function<IToken, String> {

		private final IdentifierAnonymizer anonymizer = new IdentifierAnonymizer();

		@Override
		public String apply(IToken token) {
			// Identifiers and comments are picked out by token class first. Other tokens are
			// matched on their concrete type, and those not listed keep their text unchanged.
			return switch (token.getType().getTokenClass()) {
				case IDENTIFIER -> anonymizer.anonymize(token.getText());
				case COMMENT -> applyAnonymizationPattern(token, "comment");
				default -> switch (token.getType()) {
					case STRING_LITERAL -> applyAnonymizationPattern(token, "literal");
					case JSX -> applyAnonymizationPattern(token, "jsx");
					case TEMPLATE_LITERAL -> applyAnonymizationPattern(token, "template");
					case UNTERMINATED_TEMPLATE_LITERAL ->
						applyAnonymizationPattern(token, "unterminated_template");
					default -> token.getText();
				};
			};
		}
	}

	/**
	 * Builds a string representation of the token element based on the requested representation type.
	 */
	public static String buildRepresentation(TokenElementInfo tokenElement, ERepresentation representation) {
		return switch (representation) {
			case TEXT -> tokenElement.getText();
			case TOKEN -> StringUtils.concat(tokenElement.getTokens(), "\n");
			case AST -> StringUtils.concat(tokenElement.getShallowEntitiesWithoutPreprocessorTokens(), "");
			case RAW_AST -> StringUtils.concat(tokenElement.getRawShallowEntities(), "");
			// Raw tokens serve as both the layout list and the reference list. Each token's
			// reference predecessor is therefore normally its own predecessor, so spacing comes
			// from the raw tokens alone.
			case ANONYMIZED ->
				prettyPrint(tokenElement.getRawTokens(), tokenElement.getRawTokens(), new TokenAnonymizer());
			// Preprocessed tokens are laid out against the unpreprocessed tokens. Tokens brought
			// in by macro expansion then take their spacing from their position in that reference
			// list.
			case PREPROCESSED ->
				prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(), IToken::getText);
			case PREPROCESSED_ANONYMIZED ->
				prettyPrint(tokenElement.getPreprocessedTokens(), tokenElement.getTokens(),
					new TokenAnonymizer()
				);
		};
	}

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
			// The distance can come out negative, for example across reordered tokens. It is
			// clamped to zero spaces.
			prettyPrintedText.append(" ".repeat(Math.max(0, distanceToPrevious)));
			String newTokenText = tokenTextModifier.apply(token);
			prettyPrintedText.append(newTokenText);
			if (isNoMacro.test(token)) {
				// Counts the newlines inside multi-line token text, such as block comments, so
				// later tokens do not add those lines a second time.
				currentLine += StringUtils.countCharacter(newTokenText, '\n');
			}
		}
		return prettyPrintedText.toString();
	}

	private static int calculateDistanceToPreviousToken(List<IToken> tokens, int tokenIndex,
														List<IToken> originalTokens) {
		// The first token has no predecessor and is emitted without leading spaces.
		if (tokenIndex == 0) {
			return 0;
		}
		Predicate<IToken> isNoMacro = Predicate.not(CPreprocessor.IS_MACRO_TOKEN);
		IToken token = tokens.get(tokenIndex);
		int distanceToPrevious;
		// Tokens are matched by offset and origin id, not by object identity, because the two
		// lists may hold different token objects for the same position.
		int originalIndex =
			CollectionUtils.indexOfFirstMatch(originalTokens, candidate -> tokensAreEqual(candidate, token));
		// If the token's predecessor in the original tokens differs from its predecessor in the given tokens,
		// the distance is measured to the predecessor in the original tokens.
		if (originalIndex > 0 &&
			!tokensAreEqual(originalTokens.get(originalIndex - 1), tokens.get(tokenIndex - 1))) {
			IToken previousToken = originalTokens.get(originalIndex - 1);
			// Newlines are emitted separately by prettyPrint, so each line break in between is
			// removed from the character count. Example: previous end offset 9, token offset 14 on
			// the next line gives 14 - 10 - 1 = 3 spaces.
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else if (isNoMacro.test(token) && isNoMacro.test(tokens.get(tokenIndex - 1))) {
			IToken previousToken = tokens.get(tokenIndex - 1);
			int charsInBetween = token.getOffset() - (previousToken.getEndOffset() + 1);
			int linebreaksInBetween = token.getLineNumber() - previousToken.getLineNumber();
			distanceToPrevious = charsInBetween - linebreaksInBetween;
		} else {
			// When either neighbour is a macro token, offsets are not comparable, so a single
			// space separates them.
			distanceToPrevious = 1;
		}
		return distanceToPrevious;
	}

	private static String applyAnonymizationPattern(IToken token, String replacement) {
		return ANONYMIZATION_PATTERN.matcher(token.getText()).replaceAll(replacement);
	}

	/**
	 * Two tokens count as the same when they share an offset and an origin id, so equal text at
	 * different positions does not match.
	 */
	private static boolean tokensAreEqual(IToken token1, IToken token2) {
		return token1.getOffset() == token2.getOffset() && token1.getOriginId().equals(token2.getOriginId());
	}
}
