package eu.galriro.check.framework.preprocessor.c;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A replacement against the original token stream, may also be used to remove individual tokens, one specialized class
 * for preprocessor conditionals, one for preprocessor macro expansions and one for preprocessor include expansions.
 */
@IndexValueClass
public class PreprocessorTokenReplacement implements Serializable {

    /** To get rid of warnings. */
    private static final long serialVersionUID = 1L;

    /**
     * The list of replacing tokens. This is package-private rather than private so it can be accessed within the
     * package.
     */
    final List<IToken> replacementTokens;

    /** The start index of this replacement based on the original token list. */
    public final int originalTokensStartIndex;

    /** The end index of this replacement based on the original token list (exclusive). */
    public final int originalTokensEndIndex;

    /**
     * Information whether this replaced tokens used preprocessor features that are used to estimate the similarity of
     * the file compared to a real compiler parse.
     */
    public final transient CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation;

    /** Possible processing error that should be displayed as finding. */
    public final @Nullable String errorMessage;

    public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
            int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
        this(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation,
                null);
    }

    public PreprocessorTokenReplacement(List<IToken> replacementTokens, int originalTokensStartIndex,
            int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
            @Nullable String errorMessage) {
        this.replacementTokens = replacementTokens;
        this.originalTokensStartIndex = originalTokensStartIndex;
        this.originalTokensEndIndex = originalTokensEndIndex;
        this.preprocessorUsageInformation = preprocessorUsageInformation;
        this.errorMessage = errorMessage;

        // Start equal to end is allowed and describes a pure insertion that replaces no original
        // token.
        CCSMAssert.isTrue(originalTokensStartIndex <= originalTokensEndIndex,
                "replacement start must be smaller or equal to end");
        // A replacement with an empty range must not carry tokens; for example start 3, end 3
        // needs an empty list.
        CCSMAssert.isTrue(originalTokensStartIndex < originalTokensEndIndex
                || replacementTokens.isEmpty(),
                "replacementList must be empty if start equal to end");
    }

    /** Removes a single token without replacement, with empty usage information. */
    public static PreprocessorTokenReplacement createSingleTokenRemoval(int originalTokenIndex) {
        // Covers exactly one token, from index i to i + 1.
        return new PreprocessorTokenReplacement(Collections.emptyList(), originalTokenIndex,
                originalTokenIndex + 1, new CPreprocessor.PreprocessorUsageInformation());
    }

    static PreprocessorTokenReplacement createSingleTokenRemovalWithError(String errorMessage,
            int tokenIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
        return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex,
                tokenIndex + 1, preprocessorUsageInformation, errorMessage);
    }

    static PreprocessorTokenReplacement createTokensRemovalWithError(String errorMessage,
            UnmodifiableList<String> includeHierarchy,
            int tokenIndex, int endTokenIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
        // Needs at least one token in the range; the include hierarchy parameter is not used.
        Preconditions.checkArgument(endTokenIndex > tokenIndex);
        return new PreprocessorTokenReplacement(Collections.emptyList(), tokenIndex, endTokenIndex,
                preprocessorUsageInformation, errorMessage);
    }

    /**
     * Builds the actual preprocessor code location for this replacement. Will be null if this was an expansion step that
     * didn't remove tokens.
     */
    public @Nullable TextRegionLocation buildLocationForReplacedTokens(List<IToken> tokens, String uniformPath) {
        // An empty range covers no original text, so there is no location.
        if (originalTokensStartIndex == originalTokensEndIndex) {
            return null;
        }

        // The indices refer to the original token list; the end index is exclusive, so the last
        // replaced token is at end - 1.
        IToken firstReplacedToken = tokens.get((originalTokensStartIndex));
        IToken lastReplacedToken = tokens.get((originalTokensEndIndex - 1));

        // The end line adds the line breaks inside the last token; a token spanning 3 lines
        // starting at line 10 ends at line 12.
        return new TextRegionLocation(uniformPath, firstReplacedToken.getOffset(),
                lastReplacedToken.getOffset() + lastReplacedToken.getText().length(),
                firstReplacedToken.getLineNumber(),
                lastReplacedToken.getLineNumber() + StringUtils.countLines(lastReplacedToken.getText()) - 1);
    }

    /** Checks whether this replacement replaces a given original token. */
    public boolean replacesOriginalTokenIndex(int originalTokenIndex) {
        // Half-open range: for start 2 and end 5, indices 2, 3 and 4 are replaced.
        return originalTokensStartIndex <= originalTokenIndex && originalTokensEndIndex > originalTokenIndex;
    }

    public int countReplacedTokens() {
        return originalTokensEndIndex - originalTokensStartIndex;
    }

    /**
     * Applies origin and offset of the given original source token to all replacement tokens.
     */
    void setTokensOriginAndOffset(IToken originalSourceToken) {
        // Each token is replaced in place, which needs a modifiable list; the immutable lists from
        // the removal factories would throw here unless they are empty.
        for (int i = 0; i < replacementTokens.size(); i++) {
            IToken expansionToken = replacementTokens.get(i);

            // Every replacement token gets the original token's offset and line, so locations
            // point to where the invocation appears.
            replacementTokens.set(i,
                    expansionToken.newToken(expansionToken.getType(),
                            originalSourceToken.getOffset(),
                            originalSourceToken.getLineNumber(),
                            expansionToken.getText(), "##macro##"));
        }
    }

    /** Returns an unmodifiable copy of the replacement tokens */
    public UnmodifiableList<IToken> getReplacementTokens() {
        // This is a defensive copy to ensure that the list is not modified outside.
        return CollectionUtils.asUnmodifiable(new ArrayList<>(this.replacementTokens));
    }

}
