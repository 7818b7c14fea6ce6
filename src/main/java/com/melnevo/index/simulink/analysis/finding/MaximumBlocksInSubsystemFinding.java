package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Finding based on the maximum number of blocks directly in a subsystem
 */
@SimulinkFindingAnalysis(name = "Maximum blocks in subsystem", description = "Creates a finding if any subsystem in "
		+ "the model has more direct sub-blocks than the defined threshold.", group = QualityModel.EGroup.MAXIMUM_BLOCKS_IN_SUBSYSTEM, enablement = EFindingEnablement.AUTO)
public class MaximumBlocksInSubsystemFinding extends ThresholdFindingAnalysisBase {

    /** The message prefix, followed by the number of blocks in the subsystem */
    private static final String MESSAGE = "Violation of maximum number of blocks in subsystem ";

    /**
     * Only the single largest direct block count across the root and all subsystems is reported,
     * so one finding at most is created per model, always anchored on the model.
     */
    @Override
	protected void analyzeModel(SimulinkModel model) {
		// Count for the root model
		long maxBlocksInSubsytem = countIgnoringCommentedBlocks(model.getSubBlocks());

        // Go through all subsystems and count the sub-blocks
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Collections.singleton(
				"SubSystem"), false, false)) {
			// Only direct sub-blocks count, not nested ones, so a subsystem with 3 children each
			// holding 10 blocks counts as 3.
			maxBlocksInSubsytem = Math.max(maxBlocksInSubsytem, countIgnoringCommentedBlocks(block.getSubBlocks()));
		}

        // Create a findings with a suitable message
		NumericThresholds thresholds = getThresholds();
        // Thresholds are exclusive here: with a red threshold of 20, exactly 20 blocks gives no
        // red finding.
        if (maxBlocksInSubsytem > thresholds.getRedThreshold()) {
            // MESSAGE already ends in a space, so the text reads "subsystem : 21".
            createAndReportFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.RED,
                    (double) maxBlocksInSubsytem);
        } else if (maxBlocksInSubsytem > thresholds.getYellowThreshold()) {
            // Reached only when the count is not above red, so a model never gets both colors.
            createAndReportFindingForBlock(model, MESSAGE + ": " + maxBlocksInSubsytem, ETrafficLightColor.YELLOW,
                    (double) maxBlocksInSubsytem);
        }
    }

    /** Counts the blocks that are not commented out according to {@link org.solmerio.lib.simulink.util.SimulinkUtils#isCommentedBlock}. */
	public static long countIgnoringCommentedBlocks(Collection<SimulinkBlock> blocks) {
		// An empty collection yields 0, so a model without blocks never exceeds a non-negative
		// threshold.
		return blocks.stream().filter(block -> !SimulinkUtils.isCommentedBlock(block)).count();
	}
}
