/*
 * Configures FxCop for C# with fixed results: every rule maps to the "Code Anomalies" quality
 * indicator and to ELanguage.CS. Descriptions are read from the fxcop directory under a file name
 * derived from the rule id.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * A Melnevo tool configuration for FxCop (*.cs).
 */
public class FxCopConfiguration extends ToolConfigurationBase {

	private static final String QUALITY_INDICATOR_NAME = "Code Anomalies";
	private static final String DESCRIPTIONS_PATH = "fxcop";
	public static final String FXCOP_RULES_MAPPINGS_TSV = "message/fxcop/check-mappings.tsv";
	public static final String CATEGORY_NAME = "FxCop";

	/**
	 * The rules are prefixed with {@value RULE_PREFIX}.
	 */
	public static final String RULE_PREFIX = "CA";

	/**
	 * Greedily matches up to a final parenthesised part that contains no nested parentheses, and
	 * keeps only its content. "Some rule (CA1000)" becomes "CA1000"; an id without such a part
	 * does not match and stays unchanged.
	 */
	private static final Pattern CHECK_ID_EXTRACTION_PATTERN = Pattern.compile(".*\\(([^()]*)\\)");

	/**
	 * Constructor.
	 */
	public FxCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.FXCOP, CATEGORY_NAME, FXCOP_RULES_MAPPINGS_TSV, null, "", false);
		autoExpose();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	@Override
	protected Set<ELanguage> determineLanguages(String ruleId) {
		return Set.of(ELanguage.CS);
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		return QUALITY_INDICATOR_NAME;
	}

	@Override
	protected String getDescriptionFileName(String ruleId) {
		// The extracted id, not the full rule id, is what the base class turns into a description
		// file name.
		return super.getDescriptionFileName(CHECK_ID_EXTRACTION_PATTERN.matcher(ruleId).replaceFirst("$1"));
	}
}
