package com.melnevo.index.repository.git;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/** The name and head revision of a branch ref within the local Git repository. */
public record BranchHeadRef(String branchName, String headRevision) {

    /**
     * @param branchHeadRef a branch head ref as read from the .git repository
     * @param headRevision  the {@link RevCommit} that {@code branchHeadRef} points to
     */
    public BranchHeadRef(Ref branchHeadRef, RevCommit headRevision) {
        // The ref's full name is reduced to a branch name before storing, so the record never
        // holds the raw ref name.
        this(GitRefUtils.determineBranchName(branchHeadRef.getName()), headRevision);
    }

    public BranchHeadRef(String branchName, RevCommit headRevision) {
        // Only the commit's hex name is kept, so the record does not retain the RevCommit object.
        this(branchName, headRevision.getName());
    }
}
