package com.melnevo.service.tests;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Parameters for filtering test candidates. */
@ExportToTypeScript
public enum ETestCandidateFilter {
    /** Include all test candidates. */
    ALL_TESTS,

    /** Only include tests with an associated test implementation or coverage. */
    TESTS_WITH_IMPLEMENTATION_OR_COVERAGE,

    /** Only include tests with line coverage. */
    TESTS_WITH_COVERAGE;

    /**
     * Returns the default filter for the "test suggestions" feature, depending on whether only tests with coverage
     * should be considered.
     */
    public static ETestCandidateFilter forSuggestionCandidates(boolean onlyWithCoverage) {
        // Coverage-only is the stricter filter, while the other admits tests that have an
        // implementation but no coverage, so a suggestion may lack coverage data.
        if (onlyWithCoverage) {
            return TESTS_WITH_COVERAGE;
        } else {
            return TESTS_WITH_IMPLEMENTATION_OR_COVERAGE;
        }
    }
}
