package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * External analysis result info format for Simulink / Matlab code generation traces. Code generation traces link from
 * generated code to a Simulink model location.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisSimulinkCodeGenerationTraceInfo
		extends ExternalAnalysisImportInfo<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	private static final long serialVersionUID = 1L;

	/**
	 * Serialized under this name; renaming it changes the stored JSON and breaks reading stored
	 * reports.
	 */
	@JsonProperty
	private final SimulinkCodeGenerationTraces codeGenerationTraces;

	@JsonCreator
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo(@JsonProperty String uniformPath,
			@JsonProperty SimulinkCodeGenerationTraces codeGenerationTraces) {
		super(uniformPath);
		this.codeGenerationTraces = codeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return codeGenerationTraces;
	}

	@Override
	public ExternalAnalysisResultSimulinkCodeGeneration createAnalysisResult() {
		return new ExternalAnalysisResultSimulinkCodeGeneration(codeGenerationTraces);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.SIMULINK_CODE_GENERATION_TRACE_INFO;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Equality relies on the traces' equals; the nested class does not override it, so only
		// the same traces instance compares equal.
		return o instanceof ExternalAnalysisSimulinkCodeGenerationTraceInfo that
					   && (super.equals(that) && Objects.equals(codeGenerationTraces, that.codeGenerationTraces));
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), codeGenerationTraces);
	}

	/**
	 * The mapping from code to Simulink model. Key is the name of a function or other code element, value is the
	 * location of the corresponding Simulink-model element.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class SimulinkCodeGenerationTraces implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Public and final, but the map is stored as given, so the caller's map stays shared.
		 */
		@JsonProperty
		public final Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks;

		@JsonCreator
		public SimulinkCodeGenerationTraces(@JsonProperty Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks) {
			this.codeToSimulinkLocationLinks = codeToSimulinkLocationLinks;
		}
	}

}
