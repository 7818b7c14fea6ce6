/*
 * Holds the query options for branch listing requests. JAX-RS fills the fields from the query
 * string when the class is used as a bean parameter. The fields are a start offset, a limit, an
 * only-live flag, a case-insensitive regex filter and a list of branch names to match. Code can
 * also build an instance directly, giving only the paging values and the live flag.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.service.framework.parameter.RegExFlags;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.regex.Pattern;

public class BranchesServiceRequestOptions {

	/**
	 * These names and descriptions are used inside annotations, so they must stay compile-time
	 * constants.
	 */
	private static final String START_OFFSET_PARAMETER_DESCRIPTION = "The offset from which to start loading branches.";
	private static final String START_OFFSET_PARAMETER_NAME = "start-offset";
	private static final String LIMIT_PARAMETER_DESCRIPTION = "The number of branches that should be returned.";
	private static final String LIMIT_PARAMETER_NAME = "limit";
	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION = "Whether only currently live branches should be returned.";
	private static final String IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME = "only-live-branches";
	private static final String REGEX_FILTER_PARAMETER_DESCRIPTION = "If this is set the service uses the regex " +
			"filter to return branches matching the filter.";
	private static final String REGEX_FILTER_PARAMETER_NAME = "regex-filter";
	private static final String FILTER_BRANCHES_PARAMETER_NAME = "filter";
	private static final String FILTER_BRANCHES_PARAMETER_DESCRIPTION = "If this is set the service checks whether " +
			"the passed branches are contained in the currently live branches of the project and returns the one " +
			"that are.";

	/**
	 * @see #START_OFFSET_PARAMETER_DESCRIPTION
	 */
	@QueryParam(START_OFFSET_PARAMETER_NAME)
	@Parameter(description = START_OFFSET_PARAMETER_DESCRIPTION)
	private int startOffset;

	/**
	 * @see #LIMIT_PARAMETER_DESCRIPTION
	 */
	@QueryParam(LIMIT_PARAMETER_NAME)
	@Parameter(description = LIMIT_PARAMETER_DESCRIPTION)
	private int limit;

	/**
	 * @see #IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION
	 */
	@QueryParam(IS_ONLY_LIVE_BRANCHES_PARAMETER_NAME)
	@Parameter(description = IS_ONLY_LIVE_BRANCHES_PARAMETER_DESCRIPTION)
	@DefaultValue("false")
	private boolean isOnlyLive;

	/**
	 * @see #REGEX_FILTER_PARAMETER_DESCRIPTION
	 */
	@QueryParam(REGEX_FILTER_PARAMETER_NAME)
	@Parameter(description = REGEX_FILTER_PARAMETER_DESCRIPTION)
	@RegExFlags(Pattern.CASE_INSENSITIVE)
	private Pattern regexFilter;

	/**
	 * @see #FILTER_BRANCHES_PARAMETER_DESCRIPTION
	 */
	@QueryParam(FILTER_BRANCHES_PARAMETER_NAME)
	@Parameter(description = FILTER_BRANCHES_PARAMETER_DESCRIPTION)
	private List<String> branchesFilter;

	/**
	 * JAX-RS needs this no-argument constructor to create the bean before it injects the annotated
	 * fields.
	 */
	public BranchesServiceRequestOptions() {
	}

	/**
	 * Only paging and the live flag are set here, so regexFilter and branchesFilter stay null for
	 * instances built this way.
	 */
	public BranchesServiceRequestOptions(int startOffset, int limit, boolean isOnlyLive) {
		this.startOffset = startOffset;
		this.limit = limit;
		this.isOnlyLive = isOnlyLive;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getLimit() {
		return limit;
	}

	public boolean isOnlyLive() {
		return isOnlyLive;
	}

	/**
	 * This is null when no regex was bound, for example on instances made with the three-argument
	 * constructor.
	 */
	public Pattern getRegexFilter() {
		return regexFilter;
	}

	public List<String> getBranchesFilter() {
		return branchesFilter;
	}
}
