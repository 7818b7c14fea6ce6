package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Specialized storage facility for preprocessor conditionals, storing the token of the previous region. */
@IndexValueClass
public class PreprocessorConditionalTokenReplacement extends PreprocessorTokenReplacement {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Token of the previous region, used to report correct locations.
	 */
	public final IToken previousRegionToken;

	/**
	 * The previous region token is stored as given; the index rules of the base class apply.
	 */
	public PreprocessorConditionalTokenReplacement(IToken previousRegionToken, List<IToken> replacementTokens,
			int originalTokensStartIndex,
			int originalTokensEndIndex, CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.previousRegionToken = previousRegionToken;
	}
}
