/*
 * Decodes the Base64 parameter into a name-to-value map and hands it to the naming convention
 * analysis before the base runner executes it; findings are stored in the comprehensibility
 * category's partition. Other finding analyses pass through unconfigured, and the map is decoded
 * again for each naming analysis instance.
 */
package com.melnevo.index.simulink.analysis.naming_convention;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

import com.melnevo.index.simulink.analysis.SimulinkAnalysisRunnerBase;
import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysisBase;

import eu.galriro.check.framework.core.QualityModel;

/**
 * Runs the Simulink naming convention analysis. Its parameters are passed as a Base64-encoded serialized map from
 * parameter name to value.
 */
public class SimulinkNamingConventionAnalysisRunner extends SimulinkAnalysisRunnerBase {

	/** The serialized parameters. */
	@StepParameter(value = "serialized-parameter-map", optional = true)
	private String serializedParameterMap;

	@Override
	protected String getFindingsPartition() {
		return QualityModel.ECategory.COMPREHENSIBILITY.getName();
	}

	@Override
	protected void configureFindingAnalysis(SimulinkFindingAnalysisBase analysis) {
		if (!(analysis instanceof SimulinkNamingConventionAnalysis namingAnalysis)) {
			return;
		}
		// With no serialized parameter the map stays empty, so setParameters still clears old
		// settings and checkName skips every name for lack of a pattern.
		Map<String, String> parameters = new HashMap<>();
		if (serializedParameterMap != null) {
			try {
				Map<String, String> deserialized = StorageUtils
						.deserialize(Base64.getDecoder().decode(serializedParameterMap));
				parameters.putAll(deserialized);
			} catch (StorageException | IllegalArgumentException e) {
				// Malformed Base64 or undeserializable bytes stop the step instead of silently
				// running without patterns.
				throw new IllegalStateException("Invalid Simulink naming parameters: " + e.getMessage(), e);
			}
		}
		namingAnalysis.setParameters(parameters);
	}
}
