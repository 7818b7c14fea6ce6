package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** Restricts the commit alerts to the alerts with a location below a path and matching path patterns. */
public class CommitAlertsFilterOptions {

	@QueryParam("uniform-path")
	@DefaultValue("")
	@Parameter(description = "The file or directory the locations of the returned alerts lie in.")
	private UniformPath uniformPath = UniformPath.codeRoot();

	@QueryParam("included-paths")
	@Parameter(description = "Ant patterns of the paths of the returned alerts (all if omitted).")
	private List<String> includedPaths = new ArrayList<>();

	@QueryParam("excluded-paths")
	@Parameter(description = "Ant patterns of the paths whose alerts are not returned.")
	private List<String> excludedPaths = new ArrayList<>();

	/** @see #uniformPath */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** @see #includedPaths */
	public List<String> getIncludedPaths() {
		return includedPaths;
	}

	/** @see #excludedPaths */
	public List<String> getExcludedPaths() {
		return excludedPaths;
	}
}
