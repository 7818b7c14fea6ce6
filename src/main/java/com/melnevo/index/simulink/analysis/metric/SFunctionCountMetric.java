/*
 * Counts S-Function blocks in a model. It walks the depth-first block listing, tests each block's
 * type and parent, and returns the tally as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of S-functions in a model. */
@SimulinkMetricAnalysis(name = "S-Functions", description = "Counts the number of S-functions in a model.",
		internalName = "#s-functions", metricProperties = {},
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class SFunctionCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int sfunctions = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// An S-Function block is skipped when its parent is a StateflowBlock. For example, two
			// S-Functions with one under a StateflowBlock give 1.0.
			if (block.isOfType("S-Function") && !(block.getParent() instanceof StateflowBlock)) {
				sfunctions++;
			}
		}
		return (double) sfunctions;
	}
}
