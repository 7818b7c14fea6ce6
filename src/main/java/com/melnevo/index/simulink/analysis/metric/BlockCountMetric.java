/*
 * Reports a model's block count as a metric value by handing the whole count to
 * SimulinkUtils.getBlockCount and widening the integer result to a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import org.solmerio.engine.index.shared.EMetricProperty;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of blocks recursively. */
@SimulinkMetricAnalysis(name = "Block Count", description = "Counts the number of blocks in a model.",
		internalName = "#blocks",
		metricProperties = { EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL },
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class BlockCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// The cast is needed because the base class method returns a Double. Which blocks are
		// included is decided entirely inside getBlockCount.
		return (double) SimulinkUtils.getBlockCount(model);
	}
}
