/*
 * Turns one parsed Fortify issue record into an external-tool rule. The constructor copies the
 * record's fields once into final fields. The getters derive from those fields an id, a sectioned
 * description, an enablement level and a fixed security quality indicator.
 */
package com.melnevo.index.upload.fortify;

import com.melnevo.index.findings.IntegratedToolUpdateUtils;
import com.melnevo.index.report.parser.fortify.FortifyIssueData;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.QualityModel;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public class FortifyRule implements IExternalToolRule {

	private final String id;
	private final String shortDescription;
	private final String kingdom;
	private final String friority;
	private final String abstractSection;
	private final String tipsSection;
	private final String referencesSection;

	public FortifyRule(FortifyIssueData data) {
		this.kingdom = data.kingdom();
		this.shortDescription = data.issueName();
		this.id = buildId(data.kingdom(), data.issueName());
		this.abstractSection = data.brief();
		this.tipsSection = data.tips();
		this.referencesSection = data.references();
		this.friority = data.friority();
	}

	private static String buildId(String kingdom, String type) {
		// Removes every match of MULTIPLE_NON_WORD_CHARACTERS from each part, then joins the three
		// parts in order with '#', so the id takes the form Fortify#<kingdom>#<type>.
		return Stream.of("Fortify", kingdom, type)
				.map(part -> Patterns.MULTIPLE_NON_WORD_CHARACTERS.matcher(part).replaceAll(""))
				.collect(Collectors.joining("#"));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	@Override
	public String getReadableName() {
		return IntegratedToolUpdateUtils.makeMarkdownUnambiguous(getShortDescription());
	}

	@Override
	public @Nullable String getFullDescription() {
		// Sections go in the fixed order Abstract, Tips, References, each skipped when empty and
		// followed by a blank line; with only tips set, the text is a "# Tips" heading, the tips,
		// and two newlines.
		StringBuilder description = new StringBuilder();
		if (!StringUtils.isEmpty(abstractSection)) {
			description.append("# Abstract\n").append(abstractSection).append("\n\n");
		}
		if (!StringUtils.isEmpty(tipsSection)) {
			description.append("# Tips\n").append(tipsSection).append("\n\n");
		}
		if (!StringUtils.isEmpty(referencesSection)) {
			description.append("# References\n").append(referencesSection).append("\n\n");
		}
		// Null, not an empty string, when every section was empty.
		return !description.isEmpty() ? description.toString() : null;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		if (friority != null) {
			// Lowercasing makes the check case-insensitive: "High" or "CRITICAL" gives RED, while
			// null or any other value such as "Medium" gives YELLOW.
			String priority = friority.toLowerCase();
			if ("high".equals(priority) || "critical".equals(priority)) {
				return EFindingEnablement.RED;
			}
		}
		return EFindingEnablement.YELLOW;
	}

	@Override
	public String getAnalysisGroup() {
		return kingdom;
	}

	@Override
	public String getQualityIndicator() {
		return QualityModel.ECategory.SECURITY.getName();
	}
}
