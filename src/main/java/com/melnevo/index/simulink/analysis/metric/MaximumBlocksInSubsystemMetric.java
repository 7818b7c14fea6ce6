/*
 * Finds the largest block count among the model's top level and every SubSystem block the
 * depth-first listing returns. Each count is delegated to
 * MaximumBlocksInSubsystemFinding.countIgnoringCommentedBlocks, which keeps the metric consistent
 * with that finding. The metric is declared with MAX aggregation.
 */
package com.melnevo.index.simulink.analysis.metric;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Collections;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Calculates the maximum number of blocks in a subsystem of a model. */
@SimulinkMetricAnalysis(name = "Maximum Blocks in Subsystem",
		description = "Counts the maximum number of blocks in a subsystem for a model.",
		internalName = "#max-blocks-in-subsystem",
		metricProperties = {}, aggregation = MetricDirectorySchemaEntry.EAggregation.MAX,
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class MaximumBlocksInSubsystemMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		// Seeding the maximum with the model's own sub-blocks includes the top level. A model with
		// no subsystems therefore still reports its top-level count rather than 0.
		long maxBlocksInSubsytem = MaximumBlocksInSubsystemFinding.countIgnoringCommentedBlocks(model.getSubBlocks());
		for (SimulinkBlock block : SimulinkUtils
				.listBlocksOfTypesDepthFirst(model, Collections.singleton("SubSystem"), true, false)) {
			// Keeps the running maximum. For example, 12 at the top level and 7 and 20 in two
			// subsystems give 20.0.
			maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem,
					MaximumBlocksInSubsystemFinding.countIgnoringCommentedBlocks(block.getSubBlocks()));
		}
		return (double) maxBlocksInSubsytem;
	}
}
