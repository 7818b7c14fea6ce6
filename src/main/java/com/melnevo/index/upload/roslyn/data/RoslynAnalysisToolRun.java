/*
 * Jackson data holder for one run in a Roslyn report, binding the tool, its list of results and an
 * optional map of rules keyed by string.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Model class representing one tool run inside one roslyn report json.
 */
public class RoslynAnalysisToolRun {
	@JsonProperty
	private RoslynAnalysisTool tool;

	@JsonProperty
	private List<RoslynResult> results;

	/**
	 * May be absent from the JSON, so callers of getRules must handle null.
	 */
	@JsonProperty
	private @Nullable Map<String, RoslynRule> rules;

	public RoslynAnalysisTool getTool() {
		return tool;
	}

	public void setTool(RoslynAnalysisTool tool) {
		this.tool = tool;
	}

	public List<RoslynResult> getResults() {
		return results;
	}

	public @Nullable Map<String, RoslynRule> getRules() {
		return rules;
	}

	public void setResults(List<RoslynResult> results) {
		this.results = results;
	}
}
