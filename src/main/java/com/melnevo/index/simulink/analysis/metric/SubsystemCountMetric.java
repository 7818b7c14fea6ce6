/*
 * Counts SubSystem blocks in a model as the size of the type-filtered depth-first listing,
 * returned as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of subsystems in a model. */
@SimulinkMetricAnalysis(name = "Subsystems", description = "Counts the number of subsystems in a model.",
		internalName = "#subsystems",
		metricProperties = {}, qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class SubsystemCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Only the SubSystem type is matched, so a model without such blocks gives 0.0.
		int subsystems = SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"), false, false).size();
		return (double) subsystems;
	}
}
