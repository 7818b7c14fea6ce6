package com.melnevo.index.issues.jira.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Extracts the sprint names from the value of Jira's sprint field. Jira Server serializes each sprint as
 * {@code com.atlassian.greenhopper.service.sprint.Sprint@1f2e[id=1,rapidViewId=2,state=ACTIVE,name=Sprint 1,...]};
 * Jira Cloud already gives the names.
 */
public final class JiraCustomSprintFieldParser {

	/** Matches the name attribute of a serialized sprint (up to the next attribute or the end). */
	private static final Pattern SPRINT_NAME_PATTERN = Pattern.compile("[\\[,]name=(.*?)(?:,[a-zA-Z]+=|\\])");

	private JiraCustomSprintFieldParser() {
		// utility class
	}

	/**
	 * Returns the comma-separated names of the sprints in the value; a value without serialized sprints is returned
	 * as it is, and a missing value as the empty string.
	 */
	public static String getSprintNamesOrEmpty(@Nullable String value) {
		if (value == null) {
			return "";
		}
		Matcher matcher = SPRINT_NAME_PATTERN.matcher(value);
		List<String> names = new ArrayList<>();
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		if (names.isEmpty()) {
			return value;
		}
		return String.join(", ", names);
	}
}
