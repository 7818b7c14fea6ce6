package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.comments.IReviewComment;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Robot comment sent to Gerrit, always reported under the robot id "Melnevo".
 */
public class RobotCommentInput {

    private static final String ROBOT_ID_PROPERTY = "robot_id";

    private static final String ROBOT_RUN_ID_PROPERTY = "robot_run_id";

    @JsonProperty
    private final String path;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final CommentRange range;
    /**
     * Constant and not a constructor argument, so the robot id in JSON input is ignored.
     */
    @JsonProperty(ROBOT_ID_PROPERTY)
    private final String robotId = "Melnevo";
    @JsonProperty(ROBOT_RUN_ID_PROPERTY)
    private final String robotRunId;
    @JsonProperty
    private final String url;

    /**
     * Creates a RobotCommentInput. This is used when commenting to a specific line of code.
     *
     * @param path       uniform path of the file that'll receive the comment
     * @param message    comment message
     * @param range      code range to which the comment is anchored
     * @param robotRunId id of the robot run which the comment belongs to
     * @param url        link to the Melnevo details page for this comment
     */
    @JsonCreator
    public RobotCommentInput(@JsonProperty String path, @JsonProperty String message,
                             @JsonProperty CommentRange range, @JsonProperty(ROBOT_RUN_ID_PROPERTY) String robotRunId,
                             @JsonProperty String url) {
        this.path = path;
        this.message = message;
        this.range = range;
        this.robotRunId = robotRunId;
        this.url = url;
    }

    /**
     * Anchored to the finding's start line; the url is taken from the finding's details link.
     */
    public RobotCommentInput(IReviewComment reviewComment, String robotRunId) {
        this(reviewComment.getLocation().getUniformPath(), createMessage(reviewComment),
                new CommentRange(reviewComment.getStartLine()), robotRunId, reviewComment.getMelnevoCommitDetailUrl());
    }

    /**
     * Unlike inline comments, commit alerts get no special marker here; only the yellow and red
     * assessments add a symbol, and the leading space is always added.
     */
    private static String createMessage(IReviewComment reviewComment) {
        StringBuilder sb = new StringBuilder();
        if (reviewComment.getAssessment() == ETrafficLightColor.YELLOW) {
            sb.appendCodePoint(0x26A0);
        } else if (reviewComment.getAssessment() == ETrafficLightColor.RED) {
            sb.appendCodePoint(0x26D4);
        }
        sb.append(" ").append(reviewComment.getText());
        return sb.toString();
    }

    public String getPath() {
        return path;
    }
}
