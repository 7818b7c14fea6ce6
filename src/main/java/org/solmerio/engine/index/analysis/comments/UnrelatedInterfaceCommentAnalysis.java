package org.solmerio.engine.index.analysis.comments;

import org.solmerio.engine.text.comments.Comment;

/**
 * Detects interface comments whose headline shares no word (after stemming, without stop words) with the name of the
 * documented entity, which hints at comments that do not fit the entity.
 */
public class UnrelatedInterfaceCommentAnalysis extends InterfaceCommentCoherenceAnalysisBase {

	/** The finding group name. */
	public static final String FINDING_GROUP_NAME = "Unrelated Member Comment";

	/** Constructor. */
	public UnrelatedInterfaceCommentAnalysis() {
		super(FINDING_GROUP_NAME);
	}

	/** Marks the comment as unrelated if its headline has words but none of them occurs in the entity's name. */
	@Override
	protected void analyzeCoherence(Comment comment) {
		String headline = getCommentHeadline(comment, true);
		if (!getRelevantWords(headline).isEmpty() && getCoherenceCoefficient(headline) == 0) {
			createFindingForComment(comment, FINDING_GROUP_NAME);
		}
	}
}
