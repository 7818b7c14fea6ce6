/*
 * Fixed set of check run kinds, each bound at construction to a hyphenated identifier, a display
 * name and a default summary text, which the three getters return unchanged.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Flags the enum as an index value class that is contained in backups.
 */
@IndexValueClass(containedInBackup = true)
public enum ECheckRunType {

	/**
	 * Each default summary states either that nothing was found or that the check is disabled.
	 */
	CRITICAL_CHANGES("critical-changes", "Critical Changes", "No critical changes detected"),
	FINDINGS("findings", "Findings", "Voting for findings is disabled"),
	AGENTIC_REVIEW("agentic-review", "Agentic Review", "Agentic Reviews are disabled"),
	TEST_GAPS("test-gaps", "Test Gaps", "Test gap integration is disabled"),
	TEST_COVERAGE("test-coverage", "Test Coverage", "Voting for test coverage is disabled");

	/**
	 * Hyphenated lower-case key, distinct for every constant, e.g. test-gaps for TEST_GAPS.
	 */
	private final String identifier;

	/**
	 * Title-cased display name, e.g. Test Coverage for TEST_COVERAGE.
	 */
	private final String readableName;

	/**
	 * Fallback text, e.g. No critical changes detected for CRITICAL_CHANGES.
	 */
	private final String defaultSummary;

	ECheckRunType(String identifier, String readableName, String defaultSummary) {
		this.identifier = identifier;
		this.readableName = readableName;
		this.defaultSummary = defaultSummary;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getDefaultSummary() {
		return defaultSummary;
	}
}
