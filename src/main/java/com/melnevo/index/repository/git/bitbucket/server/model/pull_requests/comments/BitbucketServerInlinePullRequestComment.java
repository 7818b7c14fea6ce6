package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A inline pull request comment is a comment which can be 'anchored' to a specific line/file in a pull request.
 *
 * @param text   The text of the comment.
 * @param anchor The comment anchor that refers to the specific pull request diff (where this comment is allowed).
 */
public record BitbucketServerInlinePullRequestComment(@JsonProperty String text,
													  @JsonProperty BitbucketServerPullRequestInlineCommentAnchor anchor) {

	public BitbucketServerInlinePullRequestComment(String text, String fromHash, String toHash, String path,
												   String srcPath, long line, String lineType) {
		// Builds an anchor that always has fileType "TO" and diffType "EFFECTIVE", so the line
		// counts against the destination file.
		this(text,
				new BitbucketServerPullRequestInlineCommentAnchor(
						fromHash, toHash, path, srcPath, line, lineType));
	}

	@JsonCreator
	public BitbucketServerInlinePullRequestComment {
	}

}
