/*
 * Reports interface comments whose content, as returned by getCommentContent, is blank; comments
 * of any other category are ignored.
 */
package org.solmerio.engine.index.analysis.comments;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Detects interface comments without content (nothing but comment markers). */
public class EmptyInterfaceCommentAnalysis extends CommentFindingAnalysisBase {

	/** The finding group name. */
	public static final String FINDING_GROUP_NAME = "Empty Interface Comment";

	/** Constructor. */
	public EmptyInterfaceCommentAnalysis() {
		super(FINDING_GROUP_NAME);
	}

	@Override
	protected void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity) {
		// isBlank also counts content made only of whitespace as empty, so a comment whose content
		// is "  " is reported too.
		if (category == ECommentCategory.INTERFACE && getCommentContent(comment).isBlank()) {
			// The group name doubles as the finding message.
			createFindingForComment(comment, FINDING_GROUP_NAME);
		}
	}
}
