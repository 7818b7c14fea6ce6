package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * Finding for large numbers of charts in a model
 */
@SimulinkFindingAnalysis(name = "Too many Stateflow charts", description = "Marks blocks with many Stateflow charts.", group = QualityModel.EGroup.STATEFLOW_CHARTS, enablement = EFindingEnablement.AUTO)
public class StateflowChartCountFinding extends ThresholdFindingAnalysisBase {

    /** The message prefix, followed by the number of charts */
    private static final String MESSAGE = "Violation of Stateflow chart threshold ";

    @Override
	protected void analyzeModel(SimulinkModel model) {
        // Stays 0 when the model has no Stateflow machine, so such models are compared as having
        // no charts.
        double stateflowChartCount = 0;

        // Count the number of charts if a Stateflow machine is present
		StateflowMachine machine = model.getStateflowMachine();
        if (machine != null) {
            stateflowChartCount = machine.getCharts().size();
        }

        // Create a findings with a suitable message
		NumericThresholds thresholds = getThresholds();
        // Thresholds are exclusive: with a yellow threshold of 5, exactly 5 charts gives no
        // finding.
        if (stateflowChartCount > thresholds.getRedThreshold()) {
            // The count is cast to int only for the message text; the raw double is passed on as
            // the finding value.
            createAndReportFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount, ETrafficLightColor.RED,
                    stateflowChartCount);
        } else if (stateflowChartCount > thresholds.getYellowThreshold()) {
            // Reached only when the count is not above red, so a model gets at most one finding.
            createAndReportFindingForBlock(model, MESSAGE + ": " + (int) stateflowChartCount, ETrafficLightColor.YELLOW,
                    stateflowChartCount);
        }
	}
}
