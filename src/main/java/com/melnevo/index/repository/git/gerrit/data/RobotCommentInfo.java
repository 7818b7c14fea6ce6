/*
 * Extends CommentInfo with the robot fields of a Gerrit robot comment. Jackson calls this
 * constructor with all nine values; it passes the six shared ones to the parent and keeps the
 * robot id, run id and url here.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RobotCommentInfo extends CommentInfo {

    protected static final String ROBOT_ID_PROPERTY = "robot_id";
    protected static final String ROBOT_RUN_ID_PROPERTY = "robot_run_id";
    protected static final String URL_PROPERTY = "url";

    /**
     * These literal keys equal ROBOT_ID_PROPERTY and ROBOT_RUN_ID_PROPERTY, which the constructor
     * parameters use. They must be kept equal so the field and the parameter bind the same key.
     */
    @JsonProperty("robot_id")
    private final String robotId;
    @JsonProperty("robot_run_id")
    private final String robotRunId;
    @JsonProperty
    private final String url;

    /**
     * Creates a RobotCommentInfo object from Gerrit
     */
    @JsonCreator
    public RobotCommentInfo(
            @JsonProperty String id,
            @JsonProperty(PATCH_SET_PROPERTY) long patchSet,
            @JsonProperty String tag,
            @JsonProperty String message,
            @JsonProperty CommentRange range,
            @JsonProperty boolean unresolved,
            @JsonProperty(ROBOT_ID_PROPERTY) String robotId,
            @JsonProperty(ROBOT_RUN_ID_PROPERTY) String robotRunId,
            @JsonProperty String url) {
        super(id, patchSet, tag, message, range, unresolved);
        this.robotId = robotId;
        this.robotRunId = robotRunId;
        this.url = url;
    }

    public String getRobotId() {
        return robotId;
    }

    public String getRobotRunId() {
        return robotRunId;
    }

    public String getUrl() {
        return url;
    }
}
