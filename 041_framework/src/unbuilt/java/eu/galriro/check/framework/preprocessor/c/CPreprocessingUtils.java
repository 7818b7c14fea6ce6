package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Common helper functions for the C-Preprocessor.
 */
public final class CPreprocessingUtils {

	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Location used for token replacements, where the replacement token does not relate to any
	 * location.
	 */
	/* package */ static final TextRegionLocation LOCATION_FOR_INTERNAL_DEFAULT_DEFINES = new TextRegionLocation(
			"INTERNAL_DEFAULT_DEFINES", 0, 0, 0, 0);

	/** The languages to which this preprocessor may be applied. */
	public static final EnumSet<ELanguage> C_PREPROCESSOR_LANGUAGES = LanguageGroups.C_AND_DERIVATIVES;

	/**
	 * Scans the given macro content in the given language.
	 * 
	 * @param content
	 *            The macro content to scan.
	 * 
	 * @return The unmodifiable list of scanned tokens.
	 * 
	 */
	public static List<IToken> scanMacroContent(String content,
			ELanguage language) {
		return CollectionUtils.asUnmodifiable(
				ScannerUtils.getTokens(content, language, "##macro##"));
	}

	/**
	 * Returns filler spaces to fill up the actual line length up to the assumed line length. If the message is longer no
	 * filler spaces are returned.
	 */
	public static @NonNull String getFillerSpaces(String logMessage,
			int maxAssumedMessageLength) {
		// The +1 keeps at least one space after a message of exactly the assumed length. For
		// example, with a maximum of 10 and a message of length 10, one space is returned.
		int numFillerSpaces = maxAssumedMessageLength + 1 - logMessage.length();
		if (numFillerSpaces <= 0) {
			return "";
		}
		return " ".repeat(maxAssumedMessageLength + 1 - logMessage.length());
	}

	/**
	 * Converts a list of tokens by applying a set of replacements. Expects tokens and replacements to be ordered (by
	 * offset).
	 * 
	 * @return The input list if there are no replacements, otherwise a new list with the replacements applied.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		if (replacements.isEmpty()) {
			return tokens;
		}

		Iterator<PreprocessorTokenReplacement> replacementsIterator = replacements.iterator();
		PreprocessorTokenReplacement currentReplacement = replacementsIterator.next();
		List<IToken> result = new ArrayList<IToken>();
		for (int i = 0; i < tokens.size(); i++) {
			// Replacements that replace no tokens are skipped here, so an empty replacement never
			// stops the walk over the input tokens.
			while (currentReplacement.countReplacedTokens() == 0 && replacementsIterator.hasNext()) {
				currentReplacement = replacementsIterator.next();
			}
			// Move on to the next replacement once its original range has been passed. Only one
			// step is taken per token, so replacements must be sorted by offset and must not
			// overlap.
			if (i >= currentReplacement.originalTokensEndIndex && replacementsIterator.hasNext()) {
				currentReplacement = replacementsIterator.next();
			}
			// Tokens outside the current range are copied unchanged. Indices inside the range but
			// after its start are never reached, because of the jump below.
			if (i < currentReplacement.originalTokensStartIndex || i >= currentReplacement.originalTokensEndIndex) {
				result.add(tokens.get(i));
			} else if (i == currentReplacement.originalTokensStartIndex) {
				result.addAll(currentReplacement.replacementTokens);
				// Jump to the last replaced index so the loop increment lands on the first token
				// after the range. For example, with start 3 and end 6, i becomes 5 and the next
				// token read is index 6.
				i = currentReplacement.originalTokensEndIndex - 1;
			}
		}
		return result;
	}

	public static TextRegionLocation locationFromToken(IToken token) {
		return new TextRegionLocation(token.getOriginId(), token.getOffset(), token.getEndOffset(),
				token.getLineNumber(), token.getLineNumber() + StringUtils.countLines(token.getText()));
	}

	static List<IToken> concat(List<IToken> list1, List<IToken> list2) {
		List<IToken> result = new ArrayList<>();
		result.addAll(list1);
		result.addAll(list2);
		return result;
	}

	/** Removes tokens created by the preprocessor from entities. */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		ShallowEntity.filterTokens(entities, PreprocessedTokenStreamUtils::isTokenMacroExpanded);
		ShallowEntity.collapseEmptyEntities(entities);
	}

	/**
	 * Reverts the preprocessor
	 * 
	 * @param entities
	 *            List of entities with tokens that have already been preprocessed. All tokens ranges are updated to
	 *            match the new tokens.
	 * @param unpreprocessedTokens
	 *            Tokens without any preprocessed tokens.
	 */
	public static void revertPreprocessedTokens(List<ShallowEntity> entities, List<IToken> unpreprocessedTokens) {
		if (entities.isEmpty()) {
			return;
		}
		// All entities share one token list of the file. It is changed in place so that every
		// entity sees the reverted tokens.
		List<IToken> tokens = CollectionUtils.getAny(entities).getAllTokensOfFile();
		List<Integer> indexLookup = new ArrayList<>();

		List<IToken> newTokens = getRevertedPreprocessedTokens(tokens, unpreprocessedTokens, indexLookup);

		tokens.clear();
		tokens.addAll(newTokens);

		// Entity indices refer to the preprocessed list and are mapped through the lookup to
		// positions in the reverted list. A negative end index means there is no end and it is
		// left as it is.
		ShallowEntity.traverse(entities, entity -> {
			entity.setStartTokenIndex(indexLookup.get(entity.getStartTokenIndex()));
			if (entity.getEndTokenIndex() >= 0) {
				entity.setEndTokenIndex(indexLookup.get(entity.getEndTokenIndex()));
			}
			return true;
		});
		ShallowEntity.collapseEmptyEntities(entities);
	}

	private static List<IToken> getRevertedPreprocessedTokens(List<IToken> tokens, List<IToken> unpreprocessedTokens,
			List<Integer> indexLookup) {
		List<IToken> newTokens = new ArrayList<>();

		Set<Integer> doneMacros = new HashSet<>();

		for (IToken token : tokens) {
			// One lookup entry is added per original token. All tokens of one expansion map to the
			// position where its unexpanded tokens start, and tokens after the first of an
			// expansion add nothing.
			indexLookup.add(newTokens.size());
			if (PreprocessedTokenStreamUtils.isTokenMacroExpanded(token)) {
				// Expanded tokens share the offset of their macro usage, so the offset marks one
				// expansion. Only its first token inserts the original tokens.
				if (!doneMacros.contains(token.getOffset())) {
					newTokens.addAll(getRevertedPreprocessedTokensForToken(tokens, unpreprocessedTokens, token));
					doneMacros.add(token.getOffset());
				}
			} else {
				newTokens.add(token);
			}
		}
		// A trailing entry maps the index just past the last token, which can be an end index.
		indexLookup.add(newTokens.size());

		return newTokens;
	}

	private static List<IToken> getRevertedPreprocessedTokensForToken(List<IToken> tokens,
			List<IToken> unpreprocessedTokens, IToken token) {
		List<IToken> newTokens = new ArrayList<>();
		int startIndex = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, token.getOffset());
		for (int i = startIndex; i < unpreprocessedTokens.size(); i++) {
			IToken unpreprocessedToken = unpreprocessedTokens.get(i);
			// The original tokens from the usage onward are taken until one appears again in the
			// preprocessed stream. That token starts code that was not replaced by the macro.
			if (unpreprocessedToken.getOffset() == token.getOffset()
					|| TokenStreamUtils.indexOfByOffset(tokens, unpreprocessedToken.getOffset()) == -1) {
				newTokens.add(unpreprocessedToken);
			} else {
				break;
			}
		}
		return newTokens;
	}

	public static String replaceLineContinuationChars(String text) {
		// This scan avoids calling replace, and the copy it makes, when the text has no
		// continuation. Only backslash directly before a newline counts; a carriage return in
		// between is not matched.
		for (int i = 0; i < text.length() - 1; ++i) {
			if (text.charAt(i) == '\\' && text.charAt(i + 1) == '\n') {
				return text.replace("\\\n", " ");
			}
		}
		return text;
	}

	public static List<ShallowEntity> revertCPreprocessorTokensToUnpreprocessed(List<ShallowEntity> entities,
			List<IToken> unpreprocessedTokens) {
		if (entities.isEmpty()) {
			return entities;
		}

		// The entities are cloned first, so the caller's entities and their shared token list stay
		// preprocessed.
		List<ShallowEntity> clonedEntities = ShallowEntityUtils.cloneShallowEntities(entities);
		revertPreprocessedTokens(clonedEntities, unpreprocessedTokens);
		return clonedEntities;
	}
}
