package org.solmerio.engine.index.analysis.comments;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Detects interface and inline comments containing an exclamation or question mark (ending a word), which suggest
 * that the author doubts the comment. The finding is located at the first such line of the comment.
 */
public class ExclamationQuestionMarkAnalysis extends CommentFindingAnalysisBase {

	/** The finding group name. */
	public static final String FINDING_GROUP_NAME = "Exclamation or Question Mark in Comment";

	/** An exclamation or question mark after a word, followed by a space or the end of the line. */
	private static final Pattern MARK_PATTERN = Pattern.compile("[\\p{L}\\p{N})][!?]+(\\s|$)");

	/** Constructor. */
	public ExclamationQuestionMarkAnalysis() {
		super(FINDING_GROUP_NAME);
	}

	@Override
	protected void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity) {
		if (category != ECommentCategory.INTERFACE && category != ECommentCategory.INLINE) {
			return;
		}
		String[] lines = comment.getRawCommentText().split("\n");
		for (int line = 0; line < lines.length; line++) {
			if (MARK_PATTERN.matcher(lines[line]).find()) {
				createFindingForComment(comment, "Comment contains an exclamation or question mark", line);
				return;
			}
		}
	}
}
