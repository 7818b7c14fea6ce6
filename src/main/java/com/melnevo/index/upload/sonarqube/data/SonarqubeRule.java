package com.melnevo.index.upload.sonarqube.data;

import com.melnevo.index.report.parser.sonarqube.SonarqubeIssueData;
import com.melnevo.index.report.parser.sonarqube.SonarqubeRuleDetails;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** A SonarQube rule as found in a SonarQube issues report, built from the first issue of the rule. */
public class SonarqubeRule implements IExternalToolRule {

	/** The rule key in SonarQube (e.g. "java:S1234"). */
	private final String sonarqubeId;

	/** The name of the rule, or the message of its first issue if the report has no rule details. */
	private final String name;

	/** The issue type (e.g. "CODE_SMELL"). */
	private final @Nullable String type;

	/** The severity of the first issue of the rule. */
	private final @Nullable String severity;

	/** Creates the rule of the given issue, using the rule details of the report if there are any. */
	public SonarqubeRule(SonarqubeIssueData issue, @Nullable SonarqubeRuleDetails details) {
		this.sonarqubeId = issue.rule();
		if (details != null && !StringUtils.isEmpty(details.name())) {
			this.name = details.name();
		} else {
			this.name = issue.message();
		}
		this.type = issue.type();
		this.severity = issue.severity();
	}

	/** Returns the rule key in SonarQube. */
	public String getSonarqubeID() {
		return sonarqubeId;
	}

	/** The finding type ID: the SonarQube key prefixed with the tool name. */
	@Override
	public String getId() {
		return "SonarQube#" + sonarqubeId;
	}

	@Override
	public String getShortDescription() {
		return name;
	}

	@Override
	public String getReadableName() {
		return name;
	}

	@Override
	public @Nullable String getFullDescription() {
		return "SonarQube rule `" + sonarqubeId + "`: " + name;
	}

	/** Blocker and critical issues are red, all others yellow. */
	@Override
	public EFindingEnablement getFindingEnablement() {
		if (severity != null) {
			String normalized = severity.toUpperCase(Locale.ROOT);
			if (normalized.equals("BLOCKER") || normalized.equals("CRITICAL")) {
				return EFindingEnablement.RED;
			}
		}
		return EFindingEnablement.YELLOW;
	}

	/** Rules are grouped by their issue type. */
	@Override
	public String getAnalysisGroup() {
		if (StringUtils.isEmpty(type)) {
			return "SonarQube";
		}
		return "SonarQube " + StringUtils.capitalize(type.toLowerCase(Locale.ROOT).replace('_', ' '));
	}

	@Override
	public String getQualityIndicator() {
		return SonarqubeQualityIndicatorMapping.getQualityIndicator(type);
	}
}
