/*
 * Supplies the threshold base class with a label and a LibraryLinkCountMetric instance, so that
 * library-link counts become findings; the annotation sets enablement to AUTO rather than the
 * default YELLOW.
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

/**
 * {@link LibraryLinkCountMetric}-based findings
 */
@SimulinkFindingAnalysis(name = "Too many library links", description = "Marks models with many library links.", group = QualityModel.EGroup.LIBRARY_LINKS, enablement = EFindingEnablement.AUTO)
public class LibraryLinkCountFinding extends MetricThresholdFindingAnalysisBase {

	@Override
	protected String getMetricIdentifier() {
		return "library link count";
	}

	@Override
	protected SimulinkMetricAnalysisBase getMetric() {
		// Every call builds a new metric object, and nothing is cached here.
		return new LibraryLinkCountMetric();
	}
}
