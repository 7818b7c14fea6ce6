package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specialized subclass for include replacements, storing the path of the included file and whether it is visible.
 */
@IndexValueClass
public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {

	/** Of course this needs to be serializable, see base class. */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path of the included file.
	 */
	public final @NonNull String uniformPathOfIncludedFile;

	/**
	 * Indicates whether this include is visible in the context in which the input file was derived.
	 */
	public final boolean includedFileIsVisible;

	/**
	 * The included file's uniform path must not be null.
	 */
	PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			@NonNull String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}

	/**
	 * Same as the other constructor but also carries an error message to be reported as a finding.
	 */
	PreprocessorIncludeTokenReplacement(List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation, String errorMessage,
			@NonNull String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation,
				errorMessage);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}

}
