package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.text.comments.Comment;

/** Detects trivial interface member comments. */
public class TrivialInterfaceCommentAnalysis extends
        InterfaceCommentCoherenceAnalysisBase {

    /** The finding group name. */
    public static final String FINDING_GROUP_NAME = "Trivial Member Comment";

    /** Create new {@link TrivialInterfaceCommentAnalysis}. */
    public TrivialInterfaceCommentAnalysis() {
        super(FINDING_GROUP_NAME);
    }

    /**
     * {@inheritDoc}
     * Marks the comment as trivial, if the coherence coefficient of its
     * headline is high (higher than 0.5).
     */
    @Override
    protected void analyzeCoherence(Comment comment) {
        // The comparison is strict, so a coefficient of exactly 0.5 yields no finding. The group
        // name also serves as the message.
        if (getCoherenceCoefficient(getCommentHeadline(comment, true)) > 0.5) {
            createFindingForComment(comment, FINDING_GROUP_NAME);
        }
    }
}
