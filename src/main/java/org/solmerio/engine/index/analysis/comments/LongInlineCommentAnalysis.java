package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.text.comments.Comment;

/** Detects inline comments that are unusually long. */
public class LongInlineCommentAnalysis extends InlineCommentLengthAnalysisBase {

    /** Finding group name. */
    public static final String FINDING_GROUP_NAME = "Long Inline Comment";

    /**
     * Length in words from which on an inline comment is considered long.
     */
    private static final int LENGTH_THRESHOLD = 30;

    /** Create a new {@link LongInlineCommentAnalysis}. */
    public LongInlineCommentAnalysis() {
        super(FINDING_GROUP_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void analyzeCommentLengthInWords(Comment comment, int length) {
        // The bound is inclusive, so a comment of exactly 30 words is already flagged. The group
        // name also serves as the finding message.
        if (length >= LENGTH_THRESHOLD) {
            createFindingForComment(comment, FINDING_GROUP_NAME);
        }
    }
}
