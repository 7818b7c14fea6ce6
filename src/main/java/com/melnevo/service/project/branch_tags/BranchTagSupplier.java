package com.melnevo.service.project.branch_tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Supplies the tags of branches: each tag applies to the branches whose names match its pattern. */
public class BranchTagSupplier {

	/** The tags by the pattern of the branch names they apply to. */
	private final Map<Pattern, List<String>> tagsByBranchPattern;

	/** Constructor. */
	public BranchTagSupplier(Map<Pattern, List<String>> tagsByBranchPattern) {
		this.tagsByBranchPattern = tagsByBranchPattern;
	}

	/** Returns the tags of the branch (in the order of the configuration, without duplicates). */
	public List<String> getTags(String branchName) {
		List<String> tags = new ArrayList<>();
		tagsByBranchPattern.forEach((pattern, patternTags) -> {
			if (pattern.matcher(branchName).matches()) {
				patternTags.stream().filter(tag -> !tags.contains(tag)).forEach(tags::add);
			}
		});
		return tags;
	}
}
