/*
 * Maps one Gerrit change record from JSON into an immutable object that Jackson fills through the
 * annotated constructor, with nested RevisionInfo, LabelInfo and CommentInfo values. Timestamps
 * stay as raw strings and are parsed into UTC instants only on request, using the shared formatter
 * that RevisionInfo also uses. getCurrentRevisionInfo picks the revision with the latest parsed
 * creation instant, not the highest patch-set number, and returns an empty Optional for an empty
 * map. If two revisions have created strings that differ only in seconds, 10 and 20, the one at 20
 * wins. On equal instants, the pick depends on the map's iteration order.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ChangeInfo {

    private static final String CHANGE_ID_PROPERTY = "change_id";
    private static final String NUMBER_PROPERTY = "_number";
    /**
     * When a record lacks this key, the primitive moreChanges stays false, because Jackson passes
     * the type default for a missing primitive creator argument.
     */
    private static final String MORE_CHANGES_PROPERTY = "_more_changes";
    /**
     * Timestamp format that Gerrit uses.
     * Date and time with 9 digits for nanoseconds.
     */
    /* package */ static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";

    /* package */ static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern(GERRIT_TIMESTAMP_FORMAT);

    @JsonProperty
    private final String id;
    @JsonProperty
    private final String project;
    @JsonProperty
    private final String branch;
    @JsonProperty(CHANGE_ID_PROPERTY)
    private final String changeId;
    @JsonProperty
    private final Map<String, RevisionInfo> revisions;
    @JsonProperty
    private final Map<String, LabelInfo> labels;
    @JsonProperty
    private final String status;
    /**
     * Boxed, so a record without "_number" yields null rather than zero.
     */
    @JsonProperty(NUMBER_PROPERTY)
    private final Long number;
    @JsonProperty
    private final List<CommentInfo> messages;
    @JsonProperty
    private final String created;
    @JsonProperty
    private final String updated;
    @JsonProperty(MORE_CHANGES_PROPERTY)
    private final boolean moreChanges;

    /**
     * Status strings that can be compared with getStatus. The status field is never checked
     * against them, so any other value from Gerrit is kept as is.
     */
    public static final String STATUS_MERGED = "MERGED";
    public static final String STATUS_ABANDONED = "ABANDONED";

    /**
     * Creates a ChangeInfo object from Gerrit
     */
    @JsonCreator
    public ChangeInfo(@JsonProperty String id,
                      @JsonProperty String project,
                      @JsonProperty String branch,
                      @JsonProperty(CHANGE_ID_PROPERTY) String changeId,
                      @JsonProperty Map<String, RevisionInfo> revisions,
                      @JsonProperty Map<String, LabelInfo> labels,
                      @JsonProperty String status,
                      @JsonProperty(NUMBER_PROPERTY) Long number,
                      @JsonProperty List<CommentInfo> messages,
                      @JsonProperty String created,
                      @JsonProperty String updated,
                      @JsonProperty(MORE_CHANGES_PROPERTY) boolean moreChanges) {
        // Values are stored as given, with no null checks, so a record that lacks a key leaves the
        // matching object field null.
        this.id = id;
        this.project = project;
        this.branch = branch;
        this.changeId = changeId;
        this.revisions = revisions;
        this.labels = labels;
        this.status = status;
        this.number = number;
        this.messages = messages;
        this.created = created;
        this.updated = updated;
        this.moreChanges = moreChanges;
    }

    /**
     * @return The instant when this change was first created
     */
    public Instant getCreationInstant() {
        // The nine n characters read a nine-digit fraction as nanoseconds, so ".000000500" becomes
        // 500 ns. The parsed wall time has no zone and is fixed to UTC, and text in any other
        // shape throws DateTimeParseException.
        return LocalDateTime.parse(created, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
    }

    /**
     * @return The instant when this change was last updated
     */
    public Instant getUpdatedInstant() {
        // Same parsing as getCreationInstant, applied to the updated string.
        return LocalDateTime.parse(updated, GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
    }

    /**
     * @return The currently active revision since a ChangeInfo may contain multiple revisions
     */
    public Optional<RevisionInfo> getCurrentRevisionInfo() {
        // find the RevisionInfo with the latest creation instant
        return revisions.values().stream().max(Comparator.comparing(RevisionInfo::getCreationInstant));
    }

    public String getChangeId() {
        return changeId;
    }

    /**
     * @return true if there are more changes available than were returned due to a limit in the REST query
     */
    public boolean isMoreChanges() {
        return moreChanges;
    }

    public String getId() {
        return id;
    }

    public String getProject() {
        return project;
    }

    public String getBranch() {
        return branch;
    }

    public Map<String, RevisionInfo> getRevisions() {
        // Returns the stored map without copying it, so edits made through it also change what
        // getCurrentRevisionInfo sees.
        return revisions;
    }

    public Map<String, LabelInfo> getLabels() {
        return labels;
    }

    public String getStatus() {
        return status;
    }

    public Long getNumber() {
        return number;
    }

    public List<CommentInfo> getMessages() {
        return messages;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    @Override
    public String toString() {
        // Lists every field except messages. The nested maps print through their own toString, so
        // each RevisionInfo entry shows only its number and created string.
        return "ChangeInfo{" +
                "id='" + id + '\'' +
                ", project='" + project + '\'' +
                ", branch='" + branch + '\'' +
                ", changeId='" + changeId + '\'' +
                ", revisions=" + revisions +
                ", labels=" + labels +
                ", status='" + status + '\'' +
                ", number=" + number +
                ", created='" + created + '\'' +
                ", updated='" + updated + '\'' +
                ", moreChanges=" + moreChanges +
                '}';
    }
}
