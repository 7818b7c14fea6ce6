/*
 * Holds one category of the findings summary, with its group entries and summed counts, and can be
 * serialized with Jackson or Java serialization.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** Contains information about findings per category, which comprises alist of findings per group */
public class FindingsSummaryCategoryInfo extends FindingsSummaryCountInfoBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String categoryName;

	@JsonProperty
	private final List<FindingsSummaryGroupInfo> groupInfos = new ArrayList<>();

	/**
	 * Counts start at zero and grow only through addGroupInfo.
	 */
	@JsonCreator
	public FindingsSummaryCategoryInfo(@JsonProperty String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public List<FindingsSummaryGroupInfo> getGroupInfos() {
		return groupInfos;
	}

	/**
	 * Adds the group's counts to the category totals before storing it, so the totals match the
	 * sum of the added groups.
	 */
	public void addGroupInfo(FindingsSummaryGroupInfo groupInfo) {
		count += groupInfo.getCount();
		countRed += groupInfo.getCountRed();
		groupInfos.add(groupInfo);
	}

}
