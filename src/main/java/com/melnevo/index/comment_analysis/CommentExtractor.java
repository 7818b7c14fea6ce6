package com.melnevo.index.comment_analysis;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.text.comments.Comment;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** Extracts the comments from the tokens of an element. */
public final class CommentExtractor {

	private CommentExtractor() {
		// utility class
	}

	/**
	 * Returns the comments among the given tokens of the element, in order. With
	 * {@code mergeAdjacentLineComments}, end-of-line comments on consecutive lines (with nothing but the comments on
	 * them) are merged into one comment, located at the first one's token.
	 */
	public static List<Comment> extractComments(List<IToken> tokens, TokenElementInfo element,
			boolean mergeAdjacentLineComments) {
		List<Comment> comments = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				i++;
				continue;
			}
			StringBuilder text = new StringBuilder(token.getText());
			int next = i + 1;
			if (mergeAdjacentLineComments && token.getType() == ETokenType.END_OF_LINE_COMMENT) {
				int line = token.getLineNumber();
				while (next < tokens.size() && tokens.get(next).getType() == ETokenType.END_OF_LINE_COMMENT
						&& tokens.get(next).getLineNumber() == line + 1) {
					text.append('\n').append(tokens.get(next).getText());
					line++;
					next++;
				}
			}
			comments.add(new Comment(text.toString(), element.getUniformPath(), tokens, i));
			i = next;
		}
		return comments;
	}
}
