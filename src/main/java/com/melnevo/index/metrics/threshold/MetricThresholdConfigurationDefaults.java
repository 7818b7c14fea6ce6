package com.melnevo.index.metrics.threshold;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.EAssessmentSpecification;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EThresholdEvaluationOption;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;

/** The built-in threshold configurations. */
public final class MetricThresholdConfigurationDefaults {

	/** The name of the configuration that stands for the one configured for a project. */
	public static final String PROJECT_DEFAULT_CONFIGURATION_NAME = "Project Default";

	/** The name of the built-in default configuration. */
	public static final String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** The names of the built-in configurations. */
	public static final List<String> DEFAULT_THRESHOLD_CONFIGURATION_NAMES = List.of(PROJECT_DEFAULT_CONFIGURATION_NAME,
			MELNEVO_DEFAULT_CONFIGURATION_NAME);

	/** The name of the group of the built-in default configuration. */
	private static final String DEFAULT_GROUP_NAME = "Metrics";

	private MetricThresholdConfigurationDefaults() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the name is that of a built-in configuration. */
	public static boolean isBuiltInThresholdConfiguration(String name) {
		return DEFAULT_THRESHOLD_CONFIGURATION_NAMES.contains(name);
	}

	/** Returns whether the name stands for the configuration configured for a project. */
	public static boolean isProjectDefaultConfiguration(String name) {
		return PROJECT_DEFAULT_CONFIGURATION_NAME.equals(name);
	}

	/**
	 * Creates the built-in default configuration for the code metrics of the schema: one group with a threshold
	 * without limits for each visible metric, so that all metrics are shown (unrated).
	 */
	public static MetricThresholdConfiguration createMelnevoDefaultConfiguration(MetricDirectorySchema schema,
			String name) {
		List<MetricThreshold> thresholds = new ArrayList<>();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (entry.isHidden()) {
				continue;
			}
			EAssessmentSpecification specification = EAssessmentSpecification.HIGHER_IS_WORSE;
			if (entry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
				specification = EAssessmentSpecification.LOWER_IS_WORSE;
			}
			thresholds.add(new MetricThreshold(entry.getName(), null, null, EMetricSchemaSource.CODE_METRICS,
					specification, EnumSet.noneOf(EThresholdEvaluationOption.class), null, null));
		}
		return new MetricThresholdConfiguration(name, List.of(new MetricThresholdGroup(DEFAULT_GROUP_NAME, thresholds)));
	}
}
