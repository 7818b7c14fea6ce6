package com.melnevo.service.findings.options;

import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** The parameters of a request for the findings list: path, filters, sorting and pagination. */
public class FindingsRequestOptions {

	@QueryParam("uniform-path")
	@DefaultValue("")
	@Parameter(description = "The uniform path of the file or directory whose findings (including those below it) are returned.")
	private UniformPath uniformPath = UniformPath.codeRoot();

	@QueryParam("case-insensitive-path")
	@Parameter(description = "Whether the uniform path is looked up case-insensitively.")
	private boolean caseInsensitivePath;

	@QueryParam("pretty")
	@Parameter(description = "Whether finding messages are returned in a human-readable form.")
	private boolean pretty;

	@BeanParam
	private FindingsFilterSettings findingsFilterSettings = new FindingsFilterSettings();

	@BeanParam
	private FindingSortOptions sortOptions = new FindingSortOptions();

	@BeanParam
	private FindingsPaginationOptions paginationOptions = new FindingsPaginationOptions();

	/** Returns the uniform path whose findings are requested. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns whether the path is looked up case-insensitively. */
	public boolean isCaseInsensitivePath() {
		return caseInsensitivePath;
	}

	/** Returns whether messages are to be returned in a human-readable form. */
	public boolean isPretty() {
		return pretty;
	}

	/** Returns the filter settings. */
	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/** Returns the sort options. */
	public FindingSortOptions getSortOptions() {
		return sortOptions;
	}

	/** Returns the pagination options. */
	public FindingsPaginationOptions getPaginationOptions() {
		return paginationOptions;
	}
}
