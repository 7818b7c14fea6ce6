package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.core.ShallowEntityUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/** Utilities for C preprocessing. */
public final class CPreprocessingUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	/** use this location for default defines */
	/* package */ static final TextRegionLocation LOCATION_FOR_INTERNAL_DEFAULT_DEFINES = new TextRegionLocation(
			"INTERNAL_DEFAULT_DEFINES", 0, 0, 0, 0);

	/**
	 * C-like languages where we might need to apply the preprocessor.
	 */
	public static final EnumSet<ELanguage> C_PREPROCESSOR_LANGUAGES = LanguageGroups.C_AND_DERIVATIVES;

	/**
	 * Mark used for tokens that come from macro expansion. The tokens in the
	 * macro body will be concatenated and put into the scanner with this mark.
	 */
	/* package */ static final String MACRO_ORIGIN_MARK = "##macro##";

	/**
	 * Scans the given macro content into tokens that carry the macro origin
	 * mark.
	 */
	public static List<IToken> scanMacroContent(String content, ELanguage language) {
		// The tokens carry MACRO_ORIGIN_MARK as their origin so they can be told apart from source
		// tokens. The list is returned unmodifiable.
		return CollectionUtils.asUnmodifiable(ScannerUtils.getTokens(content, language, MACRO_ORIGIN_MARK));
	}

	/**
	 * Creates the filler spaces for a logging message (to get all messages
	 * aligned).
	 * 
	 * @param logMessage
	 *            Message added before filler spaces.
	 * @param maxAssumedMessageLength
	 *            The expected width
	 * @return String (empty string if the message is longer than
	 *         maxAssumedMessageLength)
	 */
	public static @NonNull String getFillerSpaces(String logMessage, int maxAssumedMessageLength) {
		// The +1 keeps at least one space after a message of exactly the assumed length. With
		// width 10, a message of length 10 gets one space, and one of length 12 gives -1 and so an
		// empty string.
		int numFillerSpaces = maxAssumedMessageLength + 1 - logMessage.length();
		if (numFillerSpaces <= 0) {
			return "";
		}
		return " ".repeat(maxAssumedMessageLength + 1 - logMessage.length());
	}

	/**
	 * Performs the given replacements on the original tokens and returns the
	 * resulting list. The given list of replacements has to be ordered by
	 * {@link PreprocessorTokenReplacement#originalTokensStartIndex}.
	 */
	public static List<IToken> applyReplacements(List<PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		// Without replacements the input list itself is returned, not a copy.
		if (replacements.isEmpty()) {
			return tokens;
		}

		// Relies on the replacements being sorted by start index. The first one is taken before
		// the loop because the list is known to be non-empty.
		Iterator<PreprocessorTokenReplacement> replacementsIterator = replacements.iterator();
		PreprocessorTokenReplacement currentReplacement = replacementsIterator.next();

		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			// Empty ranges (start == end) carry no tokens, which the constructor enforces, so they
			// are skipped.
			while (currentReplacement.countReplacedTokens() == 0 && replacementsIterator.hasNext()) {
				currentReplacement = replacementsIterator.next();
			}

			// Advances at most one replacement per index, which relies on the sorted order.
			if (i >= currentReplacement.originalTokensEndIndex && replacementsIterator.hasNext()) {
				currentReplacement = replacementsIterator.next();
			}

			if (i < currentReplacement.originalTokensStartIndex
					|| i >= currentReplacement.originalTokensEndIndex) {
				result.add(tokens.get(i));
			} else if (i == currentReplacement.originalTokensStartIndex) {
				// At the range start the replacement is inserted once and the loop jumps to the
				// range end. For [3, 6), the replacement goes in at 3 and copying resumes at index
				// 6.
				result.addAll(currentReplacement.replacementTokens);
				i = currentReplacement.originalTokensEndIndex - 1;
			}
		}

		return result;
	}

	/**
	 * Converts a token to a location. The start offset is defined by the
	 * tokens' offset. The end offset is the tokens start offset + the length of
	 * the tokens' content.
	 */
	public static TextRegionLocation locationFromToken(IToken token) {
		return new TextRegionLocation(token.getOriginId(), token.getOffset(), token.getEndOffset(),
				token.getLineNumber(), token.getLineNumber() + StringUtils.countLines(token.getText()));
	}

	/** Concatenates two lists into one */
	/* package */ static List<IToken> concat(List<IToken> list1, List<IToken> list2) {
		List<IToken> result = new ArrayList<>();
		result.addAll(list1);
		result.addAll(list2);
		return result;
	}

	/**
	 * Removes all tokens created while preprocessing. Then, collapses entities
	 * left empty through this operation.
	 */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		ShallowEntity.filterTokens(entities,
				token -> PreprocessedTokenStreamUtils.isTokenMacroExpanded(token));
		ShallowEntity.collapseEmptyEntities(entities);
	}

	/**
	 * Changes the preprocessed tokens that are used in the given entities to
	 * unpreprocessed ones. This is done by using the offset of the tokens.
	 * 
	 * @param entities
	 *            All entities to modify
	 * @param unpreprocessedTokens
	 *            The original tokens from the parsed document.
	 */
	private static void revertPreprocessedTokens(List<ShallowEntity> entities,
			List<IToken> unpreprocessedTokens) {
		// Also keeps getAny below from running on an empty list.
		if (entities.isEmpty()) {
			return;
		}

		// Note: We assume all the entities here are part of same file so we can
		// get the list of tokens from the first entity
		List<IToken> tokens = CollectionUtils.getAny(entities).getAllTokensOfFile();

		// Filled with one entry per old token plus a final entry holding the new size, so an
		// exclusive end index equal to the old size still maps.
		List<Integer> indexLookup = new ArrayList<Integer>();

		List<IToken> newTokens = getRevertedPreprocessedTokens(tokens, unpreprocessedTokens, indexLookup);

		// The file's token list is replaced in place, so entity indices must be remapped right
		// after.
		tokens.clear();
		tokens.addAll(newTokens);

		ShallowEntity.traverse(entities, entity -> {
			entity.setStartTokenIndex(indexLookup.get(entity.getStartTokenIndex()));
			// A negative end index is left as is.
			if (entity.getEndTokenIndex() >= 0) {
				entity.setEndTokenIndex(indexLookup.get(entity.getEndTokenIndex()));
			}
			return true;
		});
		// Remapping can give an entity an empty range, and such entities are collapsed.
		ShallowEntity.collapseEmptyEntities(entities);
	}

	/**
	 * Returns a new list of tokens in which all macro-expanded tokens are
	 * replaced by their unpreprocessed original tokens. The given index lookup
	 * maps old to new indices. The last mapping index entry is the length of
	 * the new token list.
	 * 
	 * @param tokens               All original tokens
	 * @param unpreprocessedTokens All unpreprocessed tokens
	 * @param indexLookup          Lookup between old and new indices
	 */
	private static List<IToken> getRevertedPreprocessedTokens(List<IToken> tokens,
			List<IToken> unpreprocessedTokens, List<Integer> indexLookup) {
		List<IToken> newTokens = new ArrayList<>();
		Set<Integer> doneMacros = new HashSet<>();

		for (IToken token : tokens) {
			// Recorded before adding, so an old index maps to where its output starts. For [a, m1,
			// m2, b], where m1 and m2 share an offset and revert to two tokens, the lookup is [0,
			// 1, 3, 3, 4].
			indexLookup.add(newTokens.size());

			// Expanded tokens share the offset of their macro call, so the original tokens are
			// inserted once per offset. Later expanded tokens with that offset add nothing.
			if (PreprocessedTokenStreamUtils.isTokenMacroExpanded(token) && !doneMacros.contains(token.getOffset())) {
				newTokens.addAll(getRevertedPreprocessedTokensForToken(tokens, unpreprocessedTokens, token));
				doneMacros.add(token.getOffset());
			} else if (!PreprocessedTokenStreamUtils.isTokenMacroExpanded(token)) {
				newTokens.add(token);
			}
		}

		indexLookup.add(newTokens.size());

		return newTokens;
	}

	/** Get the list of unpreprocessed tokens for a given macro-expanded one. */
	private static List<IToken> getRevertedPreprocessedTokensForToken(List<IToken> tokens,
			List<IToken> unpreprocessedTokens, IToken token) {
		List<IToken> newTokens = new ArrayList<>();

		int startIndex = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, token.getOffset());

		// The expanded tokens then drop out of the result with no original tokens in their place.
		if (startIndex == -1) {
			String uniformPath = TokenStreamUtils.determineMostSpecificOrigin(unpreprocessedTokens);
			LOGGER.error(
					"Token offset not found in unpreprocessed tokens during reversion at {}:{}. "
							+ "Token: '{}', type: {}, offset: {}. "
							+ "This indicates a bug in macro expansion where a token was created with an invalid offset.",
					uniformPath, token.getLineNumber(), token.getText(), token.getType(), token.getOffset());
			return newTokens;
		}

		for (int i = startIndex; i < unpreprocessedTokens.size(); i++) {
			IToken unpreprocessedToken = unpreprocessedTokens.get(i);

			boolean isSameOffset = unpreprocessedToken.getOffset() == token.getOffset();
			// Following tokens that are absent from the preprocessed stream, such as macro
			// arguments, are kept. The loop stops at the first token present again or at a
			// directive.
			boolean isMissingInPreprocessed = (TokenStreamUtils.indexOfByOffset(tokens, unpreprocessedToken.getOffset()) == -1);
			boolean isPreprocessorDirective = (unpreprocessedToken.getType() == ETokenType.PREPROCESSOR_DIRECTIVE);

			// The start token matches by offset, so it is always kept.
			boolean shouldKeepToken = isSameOffset || (isMissingInPreprocessed && !isPreprocessorDirective);
			if (!shouldKeepToken) {
				break;
			}

			newTokens.add(unpreprocessedToken);
		}

		return newTokens;
	}

	/**
	 * Replaces line continuation chars (a backslash followed by a newline) by a
	 * space.
	 */
	public static String replaceLineContinuationChars(String text) {

		// Stops one before the end because a backslash needs a following character. Only "\\\n" is
		// matched, not "\\\r\n".
		for (int i = 0; i < text.length() - 1; i++) {

			// detection (fast path): only search for line continuation if
			// needed
			if (text.charAt(i) == '\\' && text.charAt(i + 1) == '\n') {
				// Replaces every occurrence, not just the one found.
				return text.replace("\\\n", " ");
			}
		}

		return text;
	}

	/**
	 * Changes all preprocessed tokens to unpreprocessed ones based on their
	 * offset.
	 * 
	 * Returns a new list with cloned entities where preprocessed tokens are
	 * replaced by unpreprocessed ones.
	 * 
	 * @param entities
	 *            The entities (shallow tree)
	 * @param unpreprocessedTokens
	 *            The tokens before preprocessing.
	 * @see PreprocessedTokenStreamUtils
	 */
	public static List<ShallowEntity> revertCPreprocessorTokensToUnpreprocessed(List<ShallowEntity> entities,
			List<IToken> unpreprocessedTokens) {
		// An empty input is returned as is, without cloning.
		if (entities.isEmpty()) {
			return entities;
		}

		// Works on clones because reverting rewrites token lists and indices in place.
		List<ShallowEntity> clonedEntities = ShallowEntityUtils.cloneShallowEntities(entities);
		revertPreprocessedTokens(clonedEntities, unpreprocessedTokens);

		return clonedEntities;
	}

	/**
	 * Applies the undefines to the defines and returns the new list of defines.
	 * @param defines The defines.
	 * @param undefines The undefines.
	 * @return The new list of defines. 
	 */
	public static List<MacroDefinition> applyUndefines(List<MacroDefinition> defines, List<String> undefines) {
		if (undefines.isEmpty()) {
			return defines;
		}
		
		// A repeated define name overwrites the earlier value but keeps its first position.
		// Undefined names that are absent are ignored.
		Map<String, MacroDefinition> byName = new LinkedHashMap<>(); // preserve order
		defines.forEach(macro -> byName.put(macro.macroName, macro));
		undefines.forEach(byName::remove);
		return new ArrayList<>(byName.values());
	}
	

	private CPreprocessingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
