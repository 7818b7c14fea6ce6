/*
 * Filters one agent's LLM review response so that only findings with a non-empty file path, a
 * non-empty description and a start line of at least 1 remain. Each dropped finding is logged as a
 * warning. The summary comment is carried over unchanged.
 */
package com.melnevo.index.ai.merge_request.response;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Removes agentic review comments that cannot be placed on or read from the merge request
 * (comments without file path or description, or with a start line below 1).
 */
@NullMarked
public class AiReviewResponseCleaner {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds a new response instead of changing the input, and surviving findings keep their
     * original order. If every finding is unusable, the result has an empty findings list but
     * still keeps the summary.
     */
    public static LlmAiReviewResponse dropUnusableFindings(LlmAiReviewResponse response) {
        List<LlmAiReviewFinding> usableFindings = new ArrayList<>(response.findings().size());
        for (LlmAiReviewFinding finding : response.findings()) {
            if (isUnusable(finding)) {
                LOGGER.warn("Dropping an agentic review comment that cannot be placed or read: " +
                        "its file path is '{}', its start line {} and its description '{}'.",
                    finding.filePath(), finding.startLine(),
                    StringUtils.truncate(StringUtils.emptyIfNull(finding.description()), 200));
            } else {
                usableFindings.add(finding);
            }
        }
        return new LlmAiReviewResponse(usableFindings, response.summaryComment());
    }

    /**
     * The end line is not checked, so only a start line of 0 or less rejects an otherwise complete
     * finding.
     */
    private static boolean isUnusable(LlmAiReviewFinding finding) {
        return StringUtils.isEmpty(finding.filePath())
            || StringUtils.isEmpty(finding.description())
            || finding.startLine() < 1;
    }
}
