package com.melnevo.service.project.project_creation_wizard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Proposes the important branches of a repository (those worth analyzing): the targets of merge requests, the
 * explicitly given branches and the branches with a conventional main branch name. Important branches that share a
 * prefix (e.g. {@code release/1.0} and {@code release/2.0}) are combined into one pattern ({@code release/.*}).
 */
public class ImportantBranchCalculator {

	/** Names of branches that are important by convention. */
	private static final Set<String> CONVENTIONAL_BRANCH_NAMES = Set.of("main", "master", "develop", "development",
			"trunk");

	/** The characters with a special meaning in regular expressions. */
	private static final String REGEX_SPECIAL_CHARACTERS = "\\.[]{}()<>*+-=!?^$|";

	private final Set<String> importantBranches = new LinkedHashSet<>();

	/**
	 * Constructor.
	 *
	 * @param mergeRequestTargetBranches
	 *            the target branches of the open merge requests
	 * @param allBranches
	 *            all branches of the repository
	 * @param additionalImportantBranches
	 *            further branches that are important (e.g. protected branches)
	 */
	public ImportantBranchCalculator(List<String> mergeRequestTargetBranches, List<String> allBranches,
			List<String> additionalImportantBranches) {
		for (String branch : allBranches) {
			if (CONVENTIONAL_BRANCH_NAMES.contains(branch)) {
				importantBranches.add(branch);
			}
		}
		importantBranches.addAll(mergeRequestTargetBranches);
		importantBranches.addAll(additionalImportantBranches);
	}

	/** Returns the regular expressions matching the important branches. */
	public List<String> getImportantBranchPattern() {
		Map<String, List<String>> branchesByPrefix = new LinkedHashMap<>();
		for (String branch : importantBranches) {
			int separator = branch.indexOf('/');
			String prefix = separator > 0 ? branch.substring(0, separator) : branch;
			branchesByPrefix.computeIfAbsent(prefix, key -> new ArrayList<>()).add(branch);
		}
		List<String> patterns = new ArrayList<>();
		branchesByPrefix.forEach((prefix, branches) -> {
			if (branches.size() > 1 && branches.stream().allMatch(branch -> branch.startsWith(prefix + "/"))) {
				patterns.add(escape(prefix) + "/.*");
			} else {
				branches.forEach(branch -> patterns.add(escape(branch)));
			}
		});
		return patterns;
	}

	/** Escapes the characters of the name that have a special meaning in regular expressions. */
	private static String escape(String name) {
		StringBuilder result = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (REGEX_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}
}
