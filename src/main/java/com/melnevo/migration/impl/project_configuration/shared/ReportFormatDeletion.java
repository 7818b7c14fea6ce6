/*
 * Removes every entry whose value equals a given report format from the analysis report mapping
 * option of each connector in a project configuration JSON. migrate deserializes the whole
 * configuration and hands each connector to migrateAnalysisReportMapping, which edits that
 * connector's option in place. It then serializes the modified holder back to JSON.
 */
package com.melnevo.migration.impl.project_configuration.shared;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Deletes a report format from the analysis report mapping of all connectors.
 */
public class ReportFormatDeletion implements CustomJsonMigrator {

	private static final String ANALYSIS_REPORT_MAPPING_OPTION = "Analysis report mapping";

	/**
	 * Compared by equals against the second element of each mapping pair; the first elements are
	 * never inspected.
	 */
	private final String reportFormat;

	public ReportFormatDeletion(String reportFormat) {
		this.reportFormat = reportFormat;
	}

	@Override
	public @NonNull String migrate(String value) throws MigrationException {
		try {
			ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(value,
					ProjectConfigurationHolder.class);

			for (ConnectorConfiguration connector : projectConfigurationHolder.getConnectors()) {
				migrateAnalysisReportMapping(connector);
			}

			return JsonUtils.serializeToJSON(projectConfigurationHolder);
		} catch (JsonSerializationException | ProjectConfigurationException e) {
			// Both JSON failures and option access failures are wrapped, so callers see a single
			// MigrationException type.
			throw new MigrationException(e);
		}
	}

	private void migrateAnalysisReportMapping(ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException {
		String optionValue = connectorConfiguration
				.getOptionValue(ANALYSIS_REPORT_MAPPING_OPTION);
		if (StringUtils.isEmpty(optionValue)) {
			// nothing has to be done if no report mapping is set
			return;
		}

		// parses the pair list from String representation
		PairList<String, String> analysisReportMapping = StringValuePairListOptionDescriptor.parseFromString(
				optionValue);
		// Example with reportFormat X and pairs (a,X),(b,Y),(c,X): i=0 removes (a,X), and i--
		// makes the next pass re-read index 0, where (b,Y) is kept. (c,X) at index 1 is then
		// removed, leaving (b,Y). Without the decrement, the element shifted into a removed slot
		// would be skipped.
		for (int i = 0; i < analysisReportMapping.size(); i++) {
			String reportFormatValue = analysisReportMapping.getSecond(i);
			if (reportFormat.equals(reportFormatValue)) {
				analysisReportMapping.remove(i);
				i--;
			}
		}

		// The option is rewritten from the parsed list even when nothing matched.
		connectorConfiguration.setOptionValue(ANALYSIS_REPORT_MAPPING_OPTION,
				PairListOptionDescriptorBase.getValueAsString(analysisReportMapping));
	}

}
