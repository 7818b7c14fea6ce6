/*
 * Holds one finding type in the summary: its display name, its raw type ID and its counts.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** Information about a single finding type ID */
public class FindingsSummaryTypeIdInfo extends FindingsSummaryCountInfoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the raw type ID, which getTypeId returns; the display name is kept separately in name.
	 */
	@JsonProperty
	private final String typeIdName;

	@JsonProperty
	private final String name;

	/**
	 * The display name comes first and the type ID second, the same order in which
	 * FindingsSummaryCalculator passes them.
	 */
	@JsonCreator
	public FindingsSummaryTypeIdInfo(@JsonProperty String name,
			@JsonProperty String typeIdName,
			@JsonProperty int count,
			@JsonProperty int countRed) {
		this.name = name;
		this.typeIdName = typeIdName;
		this.count = count;
		this.countRed = countRed;
	}

	public String getTypeId() {
		return typeIdName;
	}

}
