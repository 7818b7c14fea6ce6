/*
 * Holds one patch set of a change as read from Gerrit JSON: its number and its raw created and
 * updated strings. Its natural order is by number, which differs from
 * ChangeInfo.getCurrentRevisionInfo, where revisions are ranked by parsed creation instant.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class RevisionInfo implements Comparable<RevisionInfo> {

    private static final String NUMBER_PROPERTY = "_number";

    @JsonProperty(NUMBER_PROPERTY)
    private final long number;

    @JsonProperty
    private final String created;

    @JsonProperty
    private final String updated;

    /**
     * Creates a RevisionInfo object from Gerrit
     */
    @JsonCreator
    public RevisionInfo(
            @JsonProperty(NUMBER_PROPERTY) long number,
            @JsonProperty String created,
            @JsonProperty String updated) {
        this.number = number;
        this.created = created;
        this.updated = updated;
    }

    @Override
    public int compareTo(RevisionInfo other) {
        // Numbers 2 and 3 give a negative result, so sorting puts patch set 2 first. Long.compare
        // avoids the overflow that subtracting the two longs could hit.
        return Long.compare(getNumber(), other.getNumber());
    }

    /**
     * @return The instant when this revision was created
     */
    public Instant getCreationInstant() {
        // Reuses ChangeInfo's package-private formatter, so both classes accept the same
        // nine-digit nanosecond layout and treat the result as UTC.
        return LocalDateTime.parse(created, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
    }

    /**
     * @return The instant when this revision was updated
     */
    public Instant getUpdateInstant() {
        return LocalDateTime.parse(updated, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER).toInstant(ZoneOffset.UTC);
    }

    @Override
    public String toString() {
        // The updated string is left out of this output.
        return "RevisionInfo{" +
                "number=" + number +
                ", created='" + created + '\'' +
                '}';
    }

    public long getNumber() {
        return number;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }
}
