/*
 * Carries Simulink code generation traces for one uniform path and wraps them in an analysis
 * result. A trace is a map from a code asset string to a QualifiedNameLocation. Jackson creates
 * the info through the annotated constructor from the uniform path and "codeGenerationTraces"
 * properties. getData and createAnalysisResult both pass on the same traces object unchanged. The
 * nested SimulinkCodeGenerationTraces is Serializable and, like the outer class, is marked as
 * contained in backup, so it is stored along with the info.
 */
package org.solmerio.engine.service.shared.data.external_analysis;

import com.melnevo.index.external.result.ExternalAnalysisResultSimulinkCodeGeneration;

import com.melnevo.index.external.result.ExternalAnalysisResult;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Simulink code generation traces obtained from the simulink api */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisSimulinkCodeGenerationTraceInfo
		extends ExternalAnalysisImportInfo<ExternalAnalysisSimulinkCodeGenerationTraceInfo.SimulinkCodeGenerationTraces> {

	/** Version number for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The field annotation and the constructor parameter share this one key, so JSON that is
	 * written out is read back under the same name.
	 */
	private static final String CODE_GENERATION_TRACES_PROPERTY_NAME = "codeGenerationTraces";

	@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME)
	private final SimulinkCodeGenerationTraces codeGenerationTraces;

	@JsonCreator
	public ExternalAnalysisSimulinkCodeGenerationTraceInfo(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CODE_GENERATION_TRACES_PROPERTY_NAME) SimulinkCodeGenerationTraces codeGenerationTraces) {

		super(uniformPath);
		this.codeGenerationTraces = codeGenerationTraces;
	}

	@Override
	public SimulinkCodeGenerationTraces getData() {
		return codeGenerationTraces;
	}

	@Override
	public ExternalAnalysisResult<?> createAnalysisResult() {
		// The result receives the same traces instance that getData returns.
		return new ExternalAnalysisResultSimulinkCodeGeneration(codeGenerationTraces);
	}

	/** Data structure to store code generation traces obtained via the simulink api */
	@IndexValueClass(containedInBackup = true)
	public static class SimulinkCodeGenerationTraces implements Serializable {

		/** Version number for serialization. */
		private static final long serialVersionUID = 1L;

		/** Map from code asset to simulink block */
		public final Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks;

		/**
		 * The map is kept by reference in a public final field, so the field cannot be reassigned,
		 * but the entries are those of whatever map the caller passed in.
		 */
		public SimulinkCodeGenerationTraces(Map<String, QualifiedNameLocation> codeToSimulinkLocationLinks) {
			this.codeToSimulinkLocationLinks = codeToSimulinkLocationLinks;
		}
	}
}
