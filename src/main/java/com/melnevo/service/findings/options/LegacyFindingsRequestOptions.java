package com.melnevo.service.findings.options;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/** The parameters of the legacy findings services, which paginate by offset and limit. */
public class LegacyFindingsRequestOptions {

	@BeanParam
	private FindingsFilterSettings findingsFilterSettings = new FindingsFilterSettings();

	@BeanParam
	private FindingSortOptions sortOptions = new FindingSortOptions();

	@BeanParam
	private LegacyFindingResponseFormatOptions responseFormat = new LegacyFindingResponseFormatOptions();

	@QueryParam("offset")
	@DefaultValue("0")
	private int offset;

	@QueryParam("limit")
	@DefaultValue("-1")
	private int limit;

	/** Returns the filter settings. */
	public FindingsFilterSettings getFindingsFilterSettings() {
		return findingsFilterSettings;
	}

	/** Returns the sort options. */
	public FindingSortOptions getSortOptions() {
		return sortOptions;
	}

	/** Returns the pagination given by offset and limit. */
	public FindingsPaginationOptions getPaginationOptions() {
		return new FindingsPaginationOptions(offset, limit);
	}

	/** Returns the response format options. */
	public LegacyFindingResponseFormatOptions getResponseFormat() {
		return responseFormat;
	}
}
