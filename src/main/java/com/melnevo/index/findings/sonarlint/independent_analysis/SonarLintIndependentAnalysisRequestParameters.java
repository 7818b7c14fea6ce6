package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The body of a request for a SonarLint analysis by the independent analysis service: the rule configuration and the
 * files (path and content hash) to analyze.
 *
 * @param selectedChecks
 *            the keys of the enabled rules.
 * @param selectedOptions
 *            the ids ({@code ruleKey#parameter}) of the configured rule parameters, parallel to the values.
 * @param checkOptionValues
 *            the values of the rule parameters.
 * @param javaSourceLevel
 *            the Java source level, if any.
 * @param fileInfos
 *            the files to analyze.
 */
public record SonarLintIndependentAnalysisRequestParameters(@JsonProperty List<String> selectedChecks,
		@JsonProperty List<String> selectedOptions, @JsonProperty List<String> checkOptionValues,
		@JsonProperty @Nullable String javaSourceLevel, @JsonProperty List<SonarLintFileInfo> fileInfos)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
