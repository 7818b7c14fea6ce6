package com.melnevo.index.repository.git.github.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A page of the check runs of a commit, as returned by GitHub. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CheckRuns(@JsonProperty("total_count") int totalCount,
		@JsonProperty("check_runs") CheckRun[] checkRuns) {

	/** Returns the check runs of the page. */
	public List<CheckRun> getCheckRuns() {
		return List.of(checkRuns);
	}
}
