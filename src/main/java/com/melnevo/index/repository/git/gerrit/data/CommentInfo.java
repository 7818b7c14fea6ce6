/*
 * Binds one review comment from Gerrit JSON into immutable fields through the annotated
 * constructor. RobotCommentInfo extends this class and passes the same six values to this
 * constructor.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CommentInfo {

    /**
     * Protected so that the subclass can reuse these keys in its own creator annotations.
     */
    protected static final String ID_PROPERTY = "id";
    protected static final String PATCH_SET_PROPERTY = "patch_set";
    protected static final String TAG_PROPERTY = "tag";
    protected static final String MESSAGE_PROPERTY = "message";
    protected static final String RANGE_PROPERTY = "range";
    protected static final String UNRESOLVED_PROPERTY = "unresolved";

    @JsonProperty
    private final String id;
    /**
     * A primitive, so under Jackson's default settings a record without "patch_set" reads as patch
     * set 0 rather than failing.
     */
    @JsonProperty(PATCH_SET_PROPERTY)
    private final long patchSet;
    @JsonProperty
    private final String tag;
    @JsonProperty
    private final String message;
    @JsonProperty
    private final CommentRange range;
    /**
     * Also a primitive: a missing "unresolved" key reads as false, so the comment counts as
     * resolved.
     */
    @JsonProperty
    private final boolean unresolved;

    /**
     * Creates a CommentInfo object from Gerrit
     */
    @JsonCreator
    public CommentInfo(@JsonProperty String id,
                       @JsonProperty(PATCH_SET_PROPERTY) long patchSet,
                       @JsonProperty String tag,
                       @JsonProperty String message,
                       @JsonProperty CommentRange range,
                       @JsonProperty boolean unresolved) {
        this.id = id;
        this.patchSet = patchSet;
        this.tag = tag;
        this.message = message;
        this.range = range;
        this.unresolved = unresolved;
    }

    public String getId() {
        return id;
    }

    public long getPatchSet() {
        return patchSet;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public CommentRange getRange() {
        return range;
    }

    public boolean isUnresolved() {
        return unresolved;
    }
}
