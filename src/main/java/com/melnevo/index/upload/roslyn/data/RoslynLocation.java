package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** 
 * Model object representing the different locations a reported violation may refer to:
 * the {@link #analysisTarget analysis target} and the {@link #resultFile result file}.
 */
public class RoslynLocation {

	/**
	 * Both locations are optional in the report, and either may be null.
	 */
	@JsonProperty
	private RoslynPhysicalLocation analysisTarget;

	@JsonProperty
	private RoslynPhysicalLocation resultFile;

	public RoslynPhysicalLocation getAnalysisTarget() {
		return analysisTarget;
	}

	public void setAnalysisTarget(RoslynPhysicalLocation analysisTarget) {
		this.analysisTarget = analysisTarget;
	}

	public RoslynPhysicalLocation getResultFile() {
		return resultFile;
	}

	public void setResultFile(RoslynPhysicalLocation resultFile) {
		this.resultFile = resultFile;
	}

	/**
	 * We have different target locations, some of which might be unreliable, so we simply return the one that is most likely to be correct.
	 * It is unknown whether the {@link #analysisTarget target} or {@link #resultFile result file location} is correct.
	 * 
	 * @return the location to which this result refers
	 */
	public RoslynPhysicalLocation getResultLocation() {
		// The result file location wins whenever it is present; the analysis target is only the
		// fallback, and the result may still be null if both are missing.
		if (resultFile == null) {
			return analysisTarget;
		} else {
			// Always prefer the result file tag, if present
			// TODO: could also store all locations in an aggregate
			return resultFile;
		}
	}

}
