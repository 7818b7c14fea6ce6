/*
 * Holds one group of the findings summary: its name, its fixed counts and the type ID entries
 * beneath it, serialized with Jackson.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Contains information about findings per group, which comprises a list of findings per typeId */
public class FindingsSummaryGroupInfo extends FindingsSummaryCountInfoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String groupName;

	@JsonProperty
	private final List<FindingsSummaryTypeIdInfo> typeIdInfos = new ArrayList<>();

	/**
	 * Counts are set once here from the group's counter and are not recomputed from the type
	 * entries.
	 */
	@JsonCreator
	public FindingsSummaryGroupInfo(@JsonProperty String groupName, @JsonProperty int count,
			@JsonProperty int countRed) {
		this.groupName = groupName;
		this.count = count;
		this.countRed = countRed;
	}

	public String getGroup() {
		return groupName;
	}

	public List<FindingsSummaryTypeIdInfo> getTypeIdInfos() {
		return typeIdInfos;
	}

	/**
	 * Unlike FindingsSummaryCategoryInfo.addGroupInfo, this only appends and leaves the group's
	 * counts unchanged.
	 */
	public void addTypeIdInfo(FindingsSummaryTypeIdInfo typeIdInfo) {
		typeIdInfos.add(typeIdInfo);
	}

}
