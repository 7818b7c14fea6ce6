package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Per-file change statistics from Gerrit; all counts are boxed, so absent values stay null.
 */
public class FileInfo {

    private static final String LINES_INSERTED_PROPERTY = "lines_inserted";
    private static final String LINES_DELETED_PROPERTY = "lines_deleted";
    private static final String SIZE_DELTA_PROPERTY = "size_delta";
    /**
     * Gerrit lists these pseudo paths alongside real files in a revision, so callers can filter
     * them out by comparing with these constants.
     */
    private static final String COMMIT_MSG = "/COMMIT_MSG";
    private static final String MERGE_LIST = "/MERGE_LIST";

    @JsonProperty(LINES_INSERTED_PROPERTY)
    private final Integer linesInserted;
    @JsonProperty(LINES_DELETED_PROPERTY)
    private final Integer linesDeleted;
    @JsonProperty(SIZE_DELTA_PROPERTY)
    private final Integer sizeDelta;
    @JsonProperty
    private final Integer size;

    /**
     * Creates a FileInfo from Gerrit.
     */
    @JsonCreator
    public FileInfo(@JsonProperty(LINES_INSERTED_PROPERTY) Integer linesInserted,
                    @JsonProperty(LINES_DELETED_PROPERTY) Integer linesDeleted,
                    @JsonProperty(SIZE_DELTA_PROPERTY) Integer sizeDelta,
                    @JsonProperty Integer size) {
        this.linesInserted = linesInserted;
        this.linesDeleted = linesDeleted;
        this.sizeDelta = sizeDelta;
        this.size = size;
    }

    /**
     * @return the internal gerrit file path that contains the commit message
     */
    public static String getCommitMsg() {
        return COMMIT_MSG;
    }

    /**
     * @return the internal gerrit file path of the merge list
     */
    public static String getMergeList() {
        return MERGE_LIST;
    }

    /**
     *
     * @return the file size of this FileInfo
     */
    public Integer getSize() {
        // May be null when Gerrit omits the size.
        return size;
    }
}
