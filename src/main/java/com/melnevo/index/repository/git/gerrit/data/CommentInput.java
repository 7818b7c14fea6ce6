package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.comments.CommitAlertCommentProvider;
import com.melnevo.index.comments.IReviewComment;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Inline comment sent to Gerrit, anchored to one file and range.
 */
public class CommentInput {

    @JsonProperty
    private final String path;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final CommentRange range;
    @JsonProperty
    private final boolean unresolved;

    /**
     * Creates a CommentInput. This is used when commenting to a specific line of code.
     * @param path uniform path of the file that'll receive the comment
     * @param message comment message
     * @param range code range to which the comment is anchored
     * @param unresolved true if the comment is marked as unresolved
     */
    @JsonCreator
    public CommentInput(@JsonProperty String path, @JsonProperty String message,
                        @JsonProperty CommentRange range, @JsonProperty boolean unresolved) {
        this.path = path;
        this.message = message;
        this.range = range;
        this.unresolved = unresolved;
    }

    /**
     * Comments built from review findings are always marked unresolved and anchored to the
     * finding's start line only.
     */
    public CommentInput(IReviewComment reviewComment) {
        this(reviewComment.getLocation().getUniformPath(), createMessage(reviewComment),
                new CommentRange(reviewComment.getStartLine()), true);
    }

    /**
     * Prefixes a marker symbol by kind: commit alerts take precedence over the assessment color;
     * other colors get no symbol but still the leading space.
     */
    private static String createMessage(IReviewComment reviewComment) {
        StringBuilder sb = new StringBuilder();
        if (reviewComment instanceof CommitAlertCommentProvider) {
            sb.appendCodePoint(0x2757);
        } else if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
            sb.appendCodePoint(0x26A0);
        } else if (reviewComment.getAssessment() == ETrafficLightColor.RED) {
            sb.appendCodePoint(0x26D4);
        }
        // The space is appended even without a symbol, so such messages start with a space.
        sb.append(" ").append(reviewComment.getText());
        return sb.toString();
    }

    public String getPath() {
        return path;
    }
}
