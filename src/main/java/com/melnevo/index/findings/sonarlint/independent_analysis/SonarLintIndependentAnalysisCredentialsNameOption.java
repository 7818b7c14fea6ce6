package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.findings.outsourced_analysis.IExecutionServerAccountOption;

import java.io.Serial;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Configuration option for the name of the credentials to be used when connecting to the SonarLint independent analysis
 * service.
 */
@ExportToTypeScript
@Option(
		id = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_ID,
		name = SonarLintIndependentAnalysisCredentialsNameOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.SERVER,
		orderingHint = Integer.MAX_VALUE,
		visibilityFeatureToggle = EFeatureToggle.ENABLE_INDEPENDENT_SONAR_LINT_ANALYSIS)
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class SonarLintIndependentAnalysisCredentialsNameOption implements IExecutionServerAccountOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Id of this option.
	 */
	public static final String OPTION_ID = "sonar-lint-independent-analysis-credentials";

	/**
	 * Name of this option.
	 */
	public static final String OPTION_NAME = "Account name for the SonarLint analysis service";

	/**
	 * Name of the credential to use when connecting to the SonarLint independent analysis service.
	 */
	@JsonProperty
	@OptionFieldDescription(name = OPTION_NAME, description = "The name of the account to use for the independent SonarLint analysis service.")
	public @Nullable String credentialsName = "Independent Analysis Service";

	/**
	 * Returns null when the field was cleared, so callers must handle a missing account name.
	 */
	@Override
	public @Nullable String getAccountName() {
		return credentialsName;
	}
}
