package com.melnevo.service.portfolio;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingDeltaCount;
import com.melnevo.index.portfolio.EQualityGoal;

/**
 * The finding counts of a portfolio entry a findings quality goal is assessed on.
 *
 * @param type                   the quality goal.
 * @param numberOfStartFindings  the findings at the entry's baseline commit.
 * @param numberOfEndFindings    the findings at the entry's end commit.
 * @param findingDeltaCount      the findings added, in changed code and removed between the two commits.
 */
public record PortfolioFindingsQualityGoal(@JsonProperty("type") EQualityGoal type,
		@JsonProperty("numberOfStartFindings") int numberOfStartFindings,
		@JsonProperty("numberOfEndFindings") int numberOfEndFindings,
		@JsonProperty("findingDeltaCount") FindingDeltaCount findingDeltaCount) {
}
