/*
 * Snapshot of an external analysis status: an error flag, a message, a nullable latest processing
 * status, an upload flag, an upload timestamp and an externally-stored flag. Jackson creates it
 * through the annotated constructor and writes each field under its @JsonProperty name. Subclasses
 * such as ExternalAnalysisCommitStatus copy all six values out through the getters and pass them
 * back into this constructor.
 */
package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public class ExternalAnalysisShortStatusInfo {

    /**
     * JSON property names shared with subclasses. ExternalAnalysisCommitStatus uses
     * STORED_EXTERNALLY_PROPERTY to bind its constructor parameter isStoredExternally to the key
     * "storedExternally", because the parameter name differs from this field's name.
     */
    protected static final String HAS_ERRORS_PROPERTY = "hasErrors";
    protected static final String MESSAGE_PROPERTY = "message";
    protected static final String LATEST_STATUS_PROPERTY = "latestStatus";
    protected static final String IS_UPLOAD_PROPERTY = "isUpload";
    protected static final String UPLOAD_TIMESTAMP_PROPERTY = "uploadTimestamp";
    protected static final String STORED_EXTERNALLY_PROPERTY = "storedExternally";

    @JsonProperty
    private final boolean hasErrors;

    @JsonProperty
    private final String message;

    /**
     * May be null, so callers must check getLatestStatus before calling status methods such as
     * isPending.
     */
    @JsonProperty
    private final @Nullable EExternalAnalysisProcessingStatus latestStatus;

    @JsonProperty
    private final boolean isUpload;

    @JsonProperty
    private final long uploadTimestamp;

    @JsonProperty
    private final boolean storedExternally;

    /**
     * Assigns all six values without checks.
     */
    @JsonCreator
    public ExternalAnalysisShortStatusInfo(@JsonProperty boolean hasErrors, @JsonProperty String message,
            @JsonProperty @Nullable EExternalAnalysisProcessingStatus latestStatus, @JsonProperty boolean isUpload,
            @JsonProperty long uploadTimestamp, @JsonProperty boolean storedExternally) {

        this.hasErrors = hasErrors;
        this.message = message;
        this.latestStatus = latestStatus;
        this.isUpload = isUpload;
        this.uploadTimestamp = uploadTimestamp;
        this.storedExternally = storedExternally;
    }

    /** Whether there are error messages for this status info. */
    public boolean hasErrors() {
        return hasErrors;
    }

    /** The status message. */
    public String getMessage() {
        return message;
    }

    /** The latest status. */
    public @Nullable EExternalAnalysisProcessingStatus getLatestStatus() {
        return latestStatus;
    }

    /** Whether the status belongs to an actual upload. */
    public boolean isUpload() {
        return isUpload;
    }

    /** The timestamp when the last upload was made. */
    public long getUploadTimestamp() {
        return uploadTimestamp;
    }

    /** Whether the upload is stored externally. */
    public boolean isStoredExternally() {
        return storedExternally;
    }
}
