package eu.galriro.check.framework.preprocessor.c;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Value of one token replacement by the preprocessor. This replacement represents, for example, a macro, a
 * replacement by a variable or a preprocessing directive.
 */
@IndexValueClass
public class PreprocessorTokenReplacement implements Serializable {

	/**
	 * preprocessorUsageInformation is transient, so it is null after deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** The list of tokens to insert in the place of the replacement. */
	final List<IToken> replacementTokens;

	/** Replaced token start index. */
	public final int originalTokensStartIndex;
	/** Replaced token end (exclusive) index. */
	public final int originalTokensEndIndex;
	/** Information about the names and line numbers of directives that were enabled/disabled for this replacement. */
	public final transient CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation;
	/** Error message. This is null if there was no error during when the replacement was made. */
	public final @Nullable String errorMessage;

	/**
	 * Create replacement.
	 * 
	 * @param replacementTokens
	 *            The list of tokens to insert in the place of the replacement. The origin of the given tokens must not
	 *            be changed after creation of this replacement. The list of tokens will not be cloned, however, the
	 *            given list must not be changed afterwards.
	 * @param originalTokensStartIndex
	 *            Replaced token start index.
	 * @param originalTokensEndIndex
	 *            Replaced token end (exclusive) index.
	 * @param preprocessorUsageInformation
	 *            Information about the names and line numbers of directives that were enabled/disabled for this
	 *            replacement.
	 * @param errorMessage
	 *            if not null, it represents the error message for this replacement
	 */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			@Nullable String errorMessage) {
		// Stored without copying. setTokensOriginAndOffset writes into this list, so a non-empty
		// list must be mutable if that method is used.
		this.replacementTokens = replacementTokens;
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
		this.errorMessage = errorMessage;

		// Ranges are half-open [start, end). An empty range may insert nothing, which lets
		// applyReplacements skip it.
		CCSMAssert.isTrue(originalTokensStartIndex <= originalTokensEndIndex,
				"replacement start must be smaller or equal to end");
		CCSMAssert.isTrue(originalTokensStartIndex < originalTokensEndIndex || replacementTokens.isEmpty(),
				"replacementList must be empty if start equal to end");
	}

	/**
	 * Create replacement.
	 * 
	 * @param replacementTokens
	 *            The list of tokens to insert in the place of the replacement. The origin of the given tokens must not
	 *            be changed after creation of this replacement. The list of tokens will not be cloned, however, the
	 *            given list must not be changed afterwards.
	 * @param originalTokensStartIndex
	 *            Replaced token start index.
	 * @param originalTokensEndIndex
	 *            Replaced token end (exclusive) index.
	 * @param preprocessorUsageInformation
	 *            Information about the names and line numbers of directives that were enabled/disabled for this
	 *            replacement.
	 */
	public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
			int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		this(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation, null);
	}

	/**
	 * Removes one token
	 * 
	 * @param originalTokenIndex
	 *            Index of token to remove.
	 * 
	 * @return The replacement object.
	 */
	public static PreprocessorTokenReplacement createSingleTokenRemoval(int originalTokenIndex) {
		// The range [i, i + 1) with no tokens deletes exactly one token, with fresh usage
		// information.
		return new PreprocessorTokenReplacement(Collections.<IToken> emptyList(), originalTokenIndex,
				originalTokenIndex + 1, new CPreprocessor.PreprocessorUsageInformation());
	}

	/**
	 * Removes one token, and saves the whole if-else information to the token
	 * replacement.
	 * 
	 * @param errorMessage
	 *            The error message
	 * @param tokenIndex
	 *            Index of token to remove.
	 * @param preprocessorUsageInformation
	 *            The old directive usage information.
	 * 
	 * @return The replacement object.
	 */
	static PreprocessorTokenReplacement createSingleTokenRemovalWithError(String errorMessage, int tokenIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		// Keeps the given usage information so the if-else state survives the removal.
		return new PreprocessorTokenReplacement(Collections.<IToken> emptyList(), tokenIndex, tokenIndex + 1,
				preprocessorUsageInformation, errorMessage);
	}

	/**
	 * Removes a range of tokens.
	 * 
	 * @param errorMessage
	 *            The error message
	 * @param includeHierarchy
	 *            The include hierarchy of files which lead to current error.
	 * @param startTokenIndex
	 *            The start index of the erroneous section.
	 * @param endTokenIndex
	 *            The end index of the erroneous section (exclusive index).
	 * @param preprocessorUsageInformation
	 *            Information about the names and line numbers of directives that were enabled/disabled for this
	 *            replacement.
	 * 
	 * @return The replacement object.
	 */
	static PreprocessorTokenReplacement createTokensRemovalWithError(String errorMessage,
			@SuppressWarnings("unused") UnmodifiableList<String> includeHierarchy, int startTokenIndex,
			int endTokenIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		// Unlike the constructor, an empty range is rejected here. The include hierarchy is
		// ignored.
		Preconditions.checkArgument(endTokenIndex > startTokenIndex);

		return new PreprocessorTokenReplacement(Collections.<IToken> emptyList(), startTokenIndex, endTokenIndex,
				preprocessorUsageInformation, errorMessage);
	}

	/** Builds location for all the replaced tokens. */
	public @Nullable TextRegionLocation buildLocationForReplacedTokens(List<IToken> tokens, String uniformPath) {
		// An empty range has no tokens to locate.
		if (originalTokensStartIndex == originalTokensEndIndex) {
			return null;
		}
		// Indices refer to the original token list, so tokens must be that list.
		IToken firstReplacedToken = tokens.get(originalTokensStartIndex);
		IToken lastReplacedToken = tokens.get(originalTokensEndIndex - 1);
		// The end offset is exclusive: offset 40 with text "foo" gives 43.
		return new TextRegionLocation(uniformPath, firstReplacedToken.getOffset(),
				lastReplacedToken.getOffset() + lastReplacedToken.getText().length(),
				firstReplacedToken.getLineNumber(),
				lastReplacedToken.getLineNumber() + StringUtils.countLines(lastReplacedToken.getText()) - 1);
	}

	/**
	 * Returns <code>true</code> if the given original token index is included within the range of tokens that was
	 * replaced.
	 */
	public boolean replacesOriginalTokenIndex(int originalTokenIndex) {
		// Half-open, so the end index itself is not replaced.
		return (originalTokensStartIndex <= originalTokenIndex) && (originalTokensEndIndex > originalTokenIndex);
	}

	/** Returns number of replaced tokens. */
	public int countReplacedTokens() {
		// Zero for empty ranges, which insert nothing.
		return originalTokensEndIndex - originalTokensStartIndex;
	}

	/** Sets the token origin and offset of all replaced tokens to the given original token */
	public void setTokensOriginAndOffset(IToken originalSourceToken) {
		// Every token gets the source token's offset, line and the macro mark. Reverting relies on
		// that shared offset to restore the original tokens once.
		for (int i = 0; i < replacementTokens.size(); i++) {
			IToken expansionToken = replacementTokens.get(i);
			replacementTokens.set(i, expansionToken.newToken(expansionToken.getType(),
					originalSourceToken.getOffset(),
					originalSourceToken.getLineNumber(),
					expansionToken.getText(), CPreprocessingUtils.MACRO_ORIGIN_MARK));
		}
	}

	/**
	 * Returns the replacement tokens. The list is unmodifiable -- changes must be made through this class, e.g. with
	 * {@link #setTokensOriginAndOffset(IToken)}.
	 */
	public UnmodifiableList<IToken> getReplacementTokens() {
		// Copied first, so later calls to setTokensOriginAndOffset do not show through a list
		// returned earlier.
		return CollectionUtils.asUnmodifiable(new ArrayList<>(replacementTokens));
	}
}
