package com.melnevo.index.external.result;

import com.melnevo.index.external.input.info.ExternalAnalysisSimulinkCodeGenerationTraceInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Indicates an external analysis result containing traces a Simulink model has to C code that was generated from that
 * model.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultSimulinkCodeGeneration
		extends ExternalAnalysisResult<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	/** (generated) */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as passed and never copied, so this result and the caller share the same traces object.
	 */
	private final ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces simulinkCodeGenerationTraces;

	/** Create a new instance. */
	public ExternalAnalysisResultSimulinkCodeGeneration(
			ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces simulinkCodeGenerationTraces) {
		this.simulinkCodeGenerationTraces = simulinkCodeGenerationTraces;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces getData() {
		// Returns the shared traces instance, not a copy.
		return simulinkCodeGenerationTraces;
	}
}
