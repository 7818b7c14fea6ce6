package com.melnevo.index.repository.git.github.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * A single GitHub check run reference.
 */
@IndexValueClass(containedInBackup = true)
public class GitHubCheckRunEntry implements Serializable {

    /**
     * Instances are stored serialized in a backed-up index, so changing the fields breaks reading
     * existing data unless this version is bumped and old values are handled.
     */
    private static final long serialVersionUID = 1L;

    /** The GitHub check run ID. */
    @JsonProperty
    private final long checkRunId;

    /** The check run type (e.g. which Melnevo feature this check run belongs to). */
    @JsonProperty
    private final @NonNull ECheckRunType checkRunType;

    /** Constructor. */
    public GitHubCheckRunEntry(long checkRunId, @NonNull ECheckRunType checkRunType) {
        this.checkRunId = checkRunId;
        this.checkRunType = checkRunType;
    }

    /** Returns the GitHub check run ID. */
    public long getCheckRunId() {
        return checkRunId;
    }

    /** Returns the check run type. */
    public @NonNull ECheckRunType getCheckRunType() {
        return checkRunType;
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitHubCheckRunEntry that)) {
            return false;
        }
        // The type is an enum, so reference comparison is exact; two entries match only if both ID
        // and type agree.
        return checkRunId == that.checkRunId && checkRunType == that.checkRunType;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal entries in the same hash
        // bucket.
        return Objects.hash(checkRunId, checkRunType);
    }
}
