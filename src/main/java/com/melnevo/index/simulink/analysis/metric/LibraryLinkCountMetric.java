/*
 * Counts the blocks that carry referenced-block information. It walks the blocks in the
 * depth-first listing from SimulinkUtils and returns the tally as a double.
 */
package com.melnevo.index.simulink.analysis.metric;

import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysis;
import com.melnevo.index.simulink.analysis.SimulinkMetricAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Counts the number of referenced blocks in a model. */
@SimulinkMetricAnalysis(name = "Library Links",
		description = "Calculates the number of library links in a model.", internalName = "#library-links",
		metricProperties = {},
		qualityIndicator = QualityModel.ECategory.STRUCTURE)
public class LibraryLinkCountMetric extends SimulinkMetricAnalysisBase {

	@Override
	public Double calculateMetricValue(SimulinkModel model) {
		int libraryLinks = 0;
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// A block counts only when getReferencedBlockInfo is non-null. For example, three such
			// blocks among ten listed give 3.0, and a model with none gives 0.0.
			if (block.getReferencedBlockInfo() != null) {
				libraryLinks++;
			}
		}
		return (double) libraryLinks;
	}
}
