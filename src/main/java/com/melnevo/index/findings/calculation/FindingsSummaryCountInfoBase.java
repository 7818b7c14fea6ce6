/*
 * Shared base for summary entries, holding a total count and a red count that subclasses set or
 * add to.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public abstract class FindingsSummaryCountInfoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both counts start at zero, so an entry that never gets counts reports 0 and 0.
	 */
	@JsonProperty
	protected int count = 0;

	@JsonProperty
	protected int countRed = 0;

	public int getCount() {
		return count;
	}

	public int getCountRed() {
		return countRed;
	}

}
