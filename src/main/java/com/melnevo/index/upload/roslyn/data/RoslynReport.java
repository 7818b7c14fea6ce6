package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Representation of one Roslyn json. It might contain many different analysis runs. */
public class RoslynReport {
	/**
	 * Version is read as given and not checked, so runs of any format version are bound the same
	 * way.
	 */
	@JsonProperty
	private String version;

	/**
	 * One report may hold several runs, each from a different tool.
	 */
	@JsonProperty
	private List<RoslynAnalysisToolRun> runs;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<RoslynAnalysisToolRun> getRuns() {
		return runs;
	}

	public void setRuns(List<RoslynAnalysisToolRun> runs) {
		this.runs = runs;
	}
}
