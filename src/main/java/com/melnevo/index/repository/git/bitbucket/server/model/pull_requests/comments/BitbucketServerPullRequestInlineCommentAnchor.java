package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Inline comments require an anchor. An anchor is the anchor element of an inline comment that is responsible to
 * refer to a specific line in a file. Note that an anchor can also be an outlier which refers to a line that could
 * not be found. (e.g. on {@link #diffType()} "COMMIT").  In this case, the comment is called "orphaned".
 * <p>
 * For values:
 * <ul>
 * <li>{@link #fileType()}: Determines if the {@link #line()} applies to the file from <i>source</i> or
 *     <i>destination</i></li>
 * <li>{@link #lineType()}: Determines the type of the line that is addressed.
 *     <table style="border: none; padding: 0px;"><tbody>
 *          <tr><td>ADDED: </td><td>the comment applies to an added line</td></tr>
 *          <tr><td>REMOVED: </td><td>the comment applies to a removed line</td></tr>
 *          <tr><td>CONTEXT: </td><td>the comment applies to a unmodified line</td></tr>
 *          </tbody>
 *      </table>
 * </li>
 * <li>{@link #diffType()}: If the comment is still valid or if the diff changed and the comment is considered
 *     "orphaned".
 *     <table style="border: none; padding: 0px;"><tbody>
 *          <tr><td>EFFECTIVE:</td><td>the comment represents a valid anchor and refers to an existing line</td></tr>
 *          <tr><td>COMMIT: </td><td>the comment represents a orphaned anchor outside the pull request, but
 *          the pull request was merged already</td></tr>
 *          <tr><td>RANGE: </td><td>the comment represents a orphaned anchor outside the pull request</td></tr>
 *          </tbody>
 *      </table>
 * </li>
 * </ul>
 */
public record BitbucketServerPullRequestInlineCommentAnchor(@JsonProperty String fromHash,
															@JsonProperty String toHash, @JsonProperty String path,
															@JsonProperty String srcPath, @JsonProperty long line,
															@JsonProperty String fileType,
															@JsonProperty String lineType,
															@JsonProperty String diffType) {

	public BitbucketServerPullRequestInlineCommentAnchor(String fromHash, String toHash, String path, String srcPath,
														 long line,
														 String lineType) {
		// Defaults every anchor built in code to the destination side, with an effective,
		// non-orphaned diff type.
		this(fromHash, toHash, path, srcPath, line, "TO", lineType, "EFFECTIVE");
	}

	@JsonCreator
	public BitbucketServerPullRequestInlineCommentAnchor {

	}

}
