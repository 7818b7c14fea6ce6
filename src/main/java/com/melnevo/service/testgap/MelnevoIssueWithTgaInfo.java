package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.TgaSummary;
import com.melnevo.wia.MelnevoIssue;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A {@link MelnevoIssue} together with the summary of the test gap analysis of the methods changed for the issue.
 */
@ExportToTypeScript
public class MelnevoIssueWithTgaInfo extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/** The test gap summary of the issue. */
	@JsonProperty("tgaSummary")
	private final TgaSummary tgaSummary;

	/** Constructor copying the data of the given issue. */
	public MelnevoIssueWithTgaInfo(MelnevoIssue issue, TgaSummary tgaSummary) {
		super(issue);
		this.tgaSummary = tgaSummary;
	}

	/** Returns the test gap summary of the issue. */
	public TgaSummary getTgaSummary() {
		return tgaSummary;
	}
}
