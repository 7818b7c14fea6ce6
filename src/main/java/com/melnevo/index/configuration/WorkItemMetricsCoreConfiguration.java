package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.index.requirements_tracing.index.SpecItemDescriber;

import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

/**
 * Fills the work item metric schema (the index {@link WorkItemCoreConfiguration#METRICS_SCHEMA_INDEX_NAME}) with the
 * metrics that the issue metrics updater writes into the work item metrics index: the counts of the code and test
 * references of the spec items (their unmanaged keys). The metric directory synchronizer aggregates them along this
 * schema.
 */
public class WorkItemMetricsCoreConfiguration extends AnalysisConfigurationBase {

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getWorkItemMetricSchema();
		schema.addNumericMetric(SpecItemDescriber.CODE_REFERENCES_KEY, "Code References",
				"The number of references to the spec item in code", EAggregation.SUM);
		schema.addNumericMetric(SpecItemDescriber.TEST_REFERENCES_KEY, "Test References",
				"The number of references to the spec item in tests", EAggregation.SUM);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
