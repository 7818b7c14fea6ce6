package com.melnevo.index.simulink.analysis.finding;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkBlock;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.configuration.SimulinkAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

/**
 * Base class of finding analyses that compare a value with yellow and red thresholds configured for the project.
 * The findings carry the value and the thresholds as properties.
 */
public abstract class ThresholdFindingAnalysisBase extends SimulinkFindingAnalysisBase {

	/** The property holding the value of the finding. */
	public static final String VALUE_PROPERTY_NAME = "Value";

	/** The thresholds; the default applies if none are configured. */
	private NumericThresholds thresholds = new NumericThresholds(10, 20);

	/** Returns the thresholds. */
	protected NumericThresholds getThresholds() {
		return thresholds;
	}

	/** Sets the thresholds. */
	public void setThresholds(NumericThresholds thresholds) {
		this.thresholds = thresholds;
	}

	/** Sets the value and the thresholds as properties of the finding. */
	protected void setFindingProperties(IndexFinding finding, double value) {
		finding.setProperty(VALUE_PROPERTY_NAME, value);
		finding.setProperty(SimulinkAnalysisConfiguration.YELLOW_THRESHOLD_PROPERTY_NAME,
				thresholds.getYellowThreshold());
		finding.setProperty(SimulinkAnalysisConfiguration.RED_THRESHOLD_PROPERTY_NAME, thresholds.getRedThreshold());
	}

	/** Creates a finding at the block with the value and thresholds as properties and reports it. */
	protected void createAndReportFindingForBlock(SimulinkBlock block, String message, ETrafficLightColor assessment,
			double value) {
		IndexFinding finding = createFindingForBlock(block, message, assessment);
		setFindingProperties(finding, value);
		reportFinding(finding);
	}
}
