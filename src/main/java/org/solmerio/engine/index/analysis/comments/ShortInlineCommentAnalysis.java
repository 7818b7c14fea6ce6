package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.text.comments.Comment;

/** Detects inline comments that are unusually short. */
public class ShortInlineCommentAnalysis extends InlineCommentLengthAnalysisBase {

    /** Finding group name. */
    public static final String FINDING_GROUP_NAME = "Short Inline Comment";

    /**
     * Length in words up to which an inline comment is considered short.
     */
    private static final int LENGTH_THRESHOLD = 2;

    /** Create a new {@link ShortInlineCommentAnalysis}. */
    public ShortInlineCommentAnalysis() {
        super(FINDING_GROUP_NAME);
    }

    /** {@inheritDoc} */
    @Override
    protected void analyzeCommentLengthInWords(Comment comment, int length) {
        // The bound is inclusive, so comments of 0, 1 or 2 words are flagged. The group name also
        // serves as the finding message.
        if (length <= LENGTH_THRESHOLD) {
            createFindingForComment(comment, FINDING_GROUP_NAME);
        }
    }
}
