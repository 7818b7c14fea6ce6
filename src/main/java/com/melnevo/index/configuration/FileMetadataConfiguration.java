/*
 * Declares six file-level metadata metrics in the project's code metric schema and adds a
 * change-processor trigger for MetaDataMetricSynchronizer, which runs with PARALLEL concurrency.
 * configureProjectInternal adds the metrics first and then creates the trigger.
 * registerQualityIndicators registers this configuration whatever the languages and tools are, and
 * isCoreConfiguration marks it as core. Each metric uses its id as its index-source name too, and
 * every metric is QUALITY_NEUTRAL.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.metadata.MetaDataMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

/**
 * Configuration for file metadata. Uses the {@link MetaDataMetricSynchronizer}.
 */
public class FileMetadataConfiguration extends AnalysisConfigurationBase {

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The schema entries are added before the trigger is created, and both happen in the same
		// configureProjectInternal call.
		registerAbapMetrics(proxy.getCodeMetricSchema());
		// PARALLEL here differs from the OUTPUT_ISOLATED trigger used for clone alerts.
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(MetaDataMetricSynchronizer.class).withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Both arguments of each addMetric call use the same string as id and index-source name, so
	 * renaming a metric means changing both together.
	 */
	private static void registerAbapMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// MIN aggregation makes a combined value the earliest creation date. For example, files
		// created on two different days give the earlier day.
		schema.addMetric("creationDate", schema.createMetricIndexSource("creationDate"), "Creation Date",
				"Creation date (as reported by the SAP system)", EMetricValueType.DATE_ONLY,
				MetricDirectorySchemaEntry.EAggregation.MIN, new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});

		// TIMESTAMP keeps the time of day, unlike the DATE_ONLY creation date. MAX makes a
		// combined value the latest update.
		schema.addMetric("lastUpdateDateTime", schema.createMetricIndexSource("lastUpdateDateTime"), "Latest Update",
				"Update date and time (as reported by the SAP system)", EMetricValueType.TIMESTAMP,
				MetricDirectorySchemaEntry.EAggregation.MAX, new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});

		// COUNTER_SET values with UNION aggregation merge into one set. For example, one file from
		// system A and one from B give {A, B}.
		schema.addMetric("originatingSystem", schema.createMetricIndexSource("originatingSystem"),
				"Originating System", "The originating SAP system", EMetricValueType.COUNTER_SET,
				MetricDirectorySchemaEntry.EAggregation.UNION, new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});

		schema.addMetric("programType", schema.createMetricIndexSource("programType"), "Program Type",
				"The program type, e.g. Function Pool, Class Include, Executable Program",
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});

		schema.addMetric("languageVersion", schema.createMetricIndexSource("languageVersion"), "Language Version",
				"The language version (Standard ABAP, ABAP for Key Users, or ABAP Cloud)",
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});

		schema.addMetric("authorizationGroup", schema.createMetricIndexSource("authorizationGroup"),
				"Authorization Group",
				"The authorization group. Only applicable for executable programs, i.e., ABAP reports.",
				EMetricValueType.COUNTER_SET, MetricDirectorySchemaEntry.EAggregation.UNION,
				new EMetricProperty[]{EMetricProperty.QUALITY_NEUTRAL});
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true, whatever the project setup.
		return true;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {

		// Registration does not depend on the languages or tools passed in.
		template.registerConfiguration(this);
	}
}
