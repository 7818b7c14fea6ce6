package com.melnevo.ide.intellij.findings;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;

import javax.swing.Icon;

import icons.MelnevoIcons;

/** The icons of findings and of the states of fetching them. */
public class FindingIcons {

	/** Returns the icon of the finding's assessment. */
	public static Icon getIcon(Finding finding) {
		return switch (finding.getAssessment()) {
		case RED -> MelnevoIcons.Findings.RED;
		case YELLOW -> MelnevoIcons.Findings.YELLOW;
		default -> MelnevoIcons.Findings.GREEN;
		};
	}

	/** Returns the icon of the fetch state. */
	public static Icon getIconFromState(FindingFetchState state) {
		if (state.isPending()) {
			return MelnevoIcons.FetchStates.PENDING;
		}
		if (state.isSuccessful()) {
			return MelnevoIcons.FetchStates.SUCCESSFUL;
		}
		if (state.isFailure()) {
			return MelnevoIcons.FetchStates.FAILED;
		}
		if (state.isOutdated()) {
			return MelnevoIcons.FetchStates.OUTDATED;
		}
		return MelnevoIcons.FetchStates.NOT_YET_FETCHED;
	}
}
