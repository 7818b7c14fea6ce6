package com.melnevo.index.issues.jira.voting;

import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;

/**
 * The data written into a Jira issue for one project: its test gap ratio and its finding churn.
 *
 * @param issueId          the issue
 * @param issueTgaRatio    the test gap ratio with whether the issue changed any methods, if computed
 * @param findingChurnList the findings added, removed and in changed code, if computed
 */
public record JiraVotingInput(MelnevoIssueId issueId, Optional<Pair<Double, Boolean>> issueTgaRatio,
		Optional<FindingChurnList> findingChurnList) {
}
