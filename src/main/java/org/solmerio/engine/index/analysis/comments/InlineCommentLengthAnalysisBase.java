package org.solmerio.engine.index.analysis.comments;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class of the analyses that judge inline comments by their length in words. */
public abstract class InlineCommentLengthAnalysisBase extends CommentFindingAnalysisBase {

	/** Constructor. */
	protected InlineCommentLengthAnalysisBase(String findingGroup) {
		super(findingGroup);
	}

	@Override
	protected void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity) {
		if (category == ECommentCategory.INLINE) {
			analyzeCommentLengthInWords(comment, countWords(getCommentContent(comment)));
		}
	}

	/** Returns the number of words (runs of letters or digits) in the text. */
	/* package */ static int countWords(String text) {
		int words = 0;
		boolean inWord = false;
		for (int i = 0; i < text.length(); i++) {
			boolean wordCharacter = Character.isLetterOrDigit(text.charAt(i));
			if (wordCharacter && !inWord) {
				words++;
			}
			inWord = wordCharacter;
		}
		return words;
	}

	/** Analyzes an inline comment with the given length in words. */
	protected abstract void analyzeCommentLengthInWords(Comment comment, int length);
}
