package com.melnevo.index.simulink.analysis;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.index.configuration.SimulinkAnalysisConfiguration;
import com.melnevo.index.simulink.analysis.finding.ThresholdFindingAnalysisBase;

/**
 * Runs the built-in Simulink metrics and findings. The thresholds of the threshold findings are passed as a
 * Base64-encoded serialized map from the simple class name of the finding analysis to its thresholds.
 */
public class SimulinkAnalysisRunner extends SimulinkAnalysisRunnerBase {

	/** The serialized thresholds. */
	@StepParameter(value = "metricThresholds.serializedThresholds", optional = true)
	private String serializedThresholds;

	/** The thresholds by simple class name of the analysis; read on first use. */
	private Map<String, NumericThresholds> thresholds;

	@Override
	protected String getFindingsPartition() {
		return SimulinkAnalysisConfiguration.SIMULINK_CHECK_CATEGORY;
	}

	@Override
	protected void configureFindingAnalysis(SimulinkFindingAnalysisBase analysis) {
		if (analysis instanceof ThresholdFindingAnalysisBase thresholdAnalysis) {
			NumericThresholds analysisThresholds = getThresholdsByAnalysis().get(analysis.getClass().getSimpleName());
			if (analysisThresholds != null) {
				thresholdAnalysis.setThresholds(analysisThresholds);
			}
		}
	}

	private Map<String, NumericThresholds> getThresholdsByAnalysis() {
		if (thresholds == null) {
			thresholds = new HashMap<>();
			if (serializedThresholds != null) {
				try {
					Map<String, NumericThresholds> deserialized = StorageUtils
							.deserialize(Base64.getDecoder().decode(serializedThresholds));
					thresholds.putAll(deserialized);
				} catch (StorageException | IllegalArgumentException e) {
					throw new IllegalStateException("Invalid Simulink thresholds parameter: " + e.getMessage(), e);
				}
			}
		}
		return thresholds;
	}
}
