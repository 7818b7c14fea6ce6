package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Specialized subclass for this case, since it contains some additional data: the location of the macro definition.
 */
@IndexValueClass
public class PreprocessorMacroExpansionTokenReplacement extends PreprocessorTokenReplacement {

	/** Of course this needs to be serializable, see base class. */
	private static final long serialVersionUID = 1L;

	/**
	 * The uniform path of the macro expanded in this region. Note that this might be a path different from the one in
	 * which the macro has been applied if included macros are used.
	 */
	public final String macroDefinitionUniformPath;

	/**
	 * The raw start line of the macro definition. See documentation of {@link #macroDefinitionUniformPath} for further
	 * information.
	 */
	public final int macroDefinitionLineNumber;

	/**
	 * Only the definition's path and raw start line are kept; the location object itself is not
	 * stored.
	 */
	public PreprocessorMacroExpansionTokenReplacement(List<IToken> replacementTokens,
			int originalTokensStartIndex, int originalTokensEndIndex,
			CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation,
			TextRegionLocation macroDefinitionLocation) {
		super(replacementTokens, originalTokensStartIndex, originalTokensEndIndex, preprocessorUsageInformation);
		this.macroDefinitionUniformPath = macroDefinitionLocation.getUniformPath();
		this.macroDefinitionLineNumber = macroDefinitionLocation.getRawStartLine();
	}

}
