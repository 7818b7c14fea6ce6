package com.melnevo.service.documentation.analysis_profile;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.service.documentation.layout.Layouter;

/**
 * The documentation of an analysis profile: its languages and tools and, per analysis group, the enabled findings
 * (with their descriptions) and the option values.
 */
public class ProfileDocumentation {

	private final String name;

	private final @Nullable String description;

	private final List<String> languages;

	private final List<String> tools;

	private final List<GroupDocumentation> groups = new ArrayList<>();

	/** Constructor. */
	public ProfileDocumentation(String name, @Nullable String description, List<String> languages,
			List<String> tools) {
		this.name = name;
		this.description = description;
		this.languages = languages;
		this.tools = tools;
	}

	/** Adds the documentation of an analysis group. */
	public void addGroup(GroupDocumentation group) {
		groups.add(group);
	}

	/** Returns the documentation in the format of the layouter. */
	public String layout(Layouter layouter) {
		layouter.heading(1, "Analysis Profile " + name);
		if (description != null) {
			layouter.paragraph(description);
		}
		layouter.heading(2, "Languages").bulletList(languages);
		layouter.heading(2, "Tools").bulletList(tools);
		String qualityIndicator = null;
		for (GroupDocumentation group : groups) {
			if (!group.qualityIndicator().equals(qualityIndicator)) {
				qualityIndicator = group.qualityIndicator();
				layouter.heading(2, qualityIndicator);
			}
			layouter.heading(3, group.name());
			List<List<String>> findingRows = new ArrayList<>();
			for (FindingDocumentation finding : group.findings()) {
				findingRows.add(List.of(finding.name(), finding.enablement(), finding.description()));
			}
			layouter.table(List.of("Finding", "Enablement", "Description"), findingRows);
			List<List<String>> optionRows = new ArrayList<>();
			for (OptionDocumentation option : group.options()) {
				optionRows.add(List.of(option.name(), option.value(), option.description()));
			}
			layouter.table(List.of("Option", "Value", "Description"), optionRows);
		}
		return layouter.getDocument();
	}

	/** The documentation of an analysis group of a quality indicator. */
	public record GroupDocumentation(String qualityIndicator, String name, List<FindingDocumentation> findings,
			List<OptionDocumentation> options) {
	}

	/** An enabled finding. */
	public record FindingDocumentation(String name, String enablement, String description) {
	}

	/** An option and its value. */
	public record OptionDocumentation(String name, String value, String description) {
	}
}
