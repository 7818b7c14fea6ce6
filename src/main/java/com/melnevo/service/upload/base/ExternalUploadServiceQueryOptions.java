package com.melnevo.service.upload.base;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * General query options for external upload services used by the external result service and child services.
 */
public class ExternalUploadServiceQueryOptions {

    /** The name of the optional revision parameter. */
    public static final String REVISION_PARAMETER_NAME = "revision";

    /** The name of the optional repository name parameter used with revision. */
    public static final String REPOSITORY_PARAMETER_NAME = "repository";

    /** The description of the optional revision parameter used by various upload services. */
    private static final String REVISION_PARAMETER_DESCRIPTION = "This parameter allows to pass a revision instead of a timestamp.";

    /** The description of the optional repository parameter used by various upload services. */
    private static final String REPOSITORY_PARAMETER_DESCRIPTION = "When using the revision parameter, this "
            + "parameter allows to pass a repository ID (see connectors in project) which is used to identify the "
            + "correct commit in situations where the same revision exists in multiple repositories.";

    /** The name of the optional git-tag parameter. */
    public static final String GIT_TAG_PARAMETER_NAME = "git-tag";

    /**
     * Commit timestamp, or symbolic commit name (with optional 'HEAD' prefix) to be processed
     * by the underlying partitioned index for report upload
     */
    @QueryParam("t")
    @Parameter(description = "Commit for which the data should be provided.")
    private UnresolvedCommitDescriptor commit;

    /** Revision as an alternative to the logically required timestamp */
    @QueryParam(REVISION_PARAMETER_NAME)
    @Parameter(description = REVISION_PARAMETER_DESCRIPTION)
    private @Nullable String revision;

    /** 
     * Repository id which is used to resolve the revision to the corresponding repository
     * to identify the timestamp of the upload, which is needed for attaching the upload
     * to the partitioned index.
     * @see ExternalUploadServiceQueryOptions#getRevision()
     */
    @QueryParam(REPOSITORY_PARAMETER_NAME)
    @Parameter(description = REPOSITORY_PARAMETER_DESCRIPTION)
    private @Nullable String repository;

    /**
     * Git tag used to identify the commit. Melnevo resolves the tag against the mapped repository,
     * looks up the commit it points to, and uses that as the upload target.
     * Cannot be combined with {@code revision} or {@code commit} (timestamp).
     */
    @QueryParam(GIT_TAG_PARAMETER_NAME)
    @Parameter(description = "A git tag to identify the commit for this upload. Accepts either the full ref "
            + "name (e.g. 'refs/tags/r4.10') or the short name (e.g. 'r4.10'). The available tags and their "
            + "ref names can be retrieved via GET api/projects/{project}/git-tags. Cannot be combined with " +
            "'revision' or 'timestamp'.")
    private @Nullable String gitTag;

    /** Constructor for a copy of the given options. */
    public ExternalUploadServiceQueryOptions(ExternalUploadServiceQueryOptions other) {
        // Copies references only, so the copy shares the same commit descriptor instance with the
        // source.
        this.commit = other.commit;
        // The git tag is copied even though there is no setter for it, so it is carried over only
        // through this constructor or query binding.
        this.gitTag = other.gitTag;
        this.revision = other.revision;
        this.repository = other.repository;
    }

    /** Default constructor used for JAX-RS. */
    public ExternalUploadServiceQueryOptions() {
        // required by JAX-RS
    }

    /** Sets the commit. */
    public void setCommit(UnresolvedCommitDescriptor commit) {
        // The getter is declared non-null, so callers must not pass null here.
        this.commit = commit;
    }

    /** Sets the revision. */
    public void setRevision(@Nullable String revision) {
        this.revision = revision;
    }

    /** Sets the repository id. */
    public void setRepositoryId(String repositoryId) {
        // Stored as the repository parameter that narrows revision lookup when the same revision
        // exists in several repositories.
        this.repository = repositoryId;
    }

    /** Returns the commit; the head of the default branch if none was given. */
    public @NonNull UnresolvedCommitDescriptor getCommit() {
        return commit == null ? UnresolvedCommitDescriptor.DEFAULT_HEAD : commit;
    }

    /**
     * Null when no tag was given; a non-null value excludes revision and a non-default commit.
     */
    public @Nullable String getGitTag() {
        return gitTag;
    }

    /**
     * Null when the commit is identified by timestamp or git tag instead.
     */
    public @Nullable String getRevision() {
        return revision;
    }

    public @Nullable String getRepository() {
        return repository;
    }
}
