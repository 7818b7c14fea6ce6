package com.melnevo.index.repository.git.github.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Aggregates a single {@link GitHubCheckRunEntry} together with the revision and the repository it refers to.
 */
public class GitHubCheckRunInfo {

    /** The revision of the GitHub check run. */
    @JsonProperty
    private final @NonNull String revision;

    /** The GitHub check run ID. */
    @JsonProperty
    private final long checkRunId;

    /** The check run type (e.g. which Melnevo feature this check run belongs to). */
    @JsonProperty
    private final @NonNull ECheckRunType checkRunType;

    /** The {@link PlatformRepositoryIdentifier} referred by the GitHub check run. */
    @JsonProperty
    private final @NonNull PlatformRepositoryIdentifier repositoryIdentifier;

    /** Constructs the aggregate object from the given arguments. */
    public GitHubCheckRunInfo(String revision, PlatformRepositoryIdentifier repositoryIdentifier,
                              GitHubCheckRunEntry checkRunEntry) {
        // Copies ID and type out of the entry, so this object does not keep a reference to the
        // entry.
        this(revision, checkRunEntry.getCheckRunId(), checkRunEntry.getCheckRunType(), repositoryIdentifier);
    }

    /** Constructor designed only for the unit tests. */
    @VisibleForTesting
    GitHubCheckRunInfo(@NonNull String revision, long checkRunId, @NonNull ECheckRunType checkRunType,
                       @NonNull PlatformRepositoryIdentifier repositoryIdentifier) {
        this.revision = revision;
        this.checkRunId = checkRunId;
        this.checkRunType = checkRunType;
        this.repositoryIdentifier = repositoryIdentifier;
    }

    /** Returns the revision. */
    public @NonNull String getRevision() {
        return revision;
    }

    /**
     * Returns the check run ID. This is the unique identifier of the GitHub check run and refers to the ID of the
     * GitHub object.
     */
    public long getCheckRunId() {
        return checkRunId;
    }

    /** Returns the check run type. */
    public @NonNull ECheckRunType getCheckRunType() {
        return checkRunType;
    }

    /** Returns the repository identifier. */
    public @NonNull PlatformRepositoryIdentifier getRepositoryIdentifier() {
        return repositoryIdentifier;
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
        if (!(o instanceof GitHubCheckRunInfo that)) {
            return false;
        }
        // Uses equals for the string and repository identifier but identity for the enum and
        // primitive comparison for the ID; fields are non-null, so no null checks are needed.
        return revision.equals(that.revision) && checkRunId == that.checkRunId &&
                checkRunType == that.checkRunType && repositoryIdentifier.equals(that.repositoryIdentifier);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal infos hash alike.
        return Objects.hash(revision, checkRunId, checkRunType, repositoryIdentifier);
    }
}
