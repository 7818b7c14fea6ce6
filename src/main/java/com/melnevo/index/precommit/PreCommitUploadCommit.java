package com.melnevo.index.precommit;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.repository.PreCommitUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The data for a commit uploaded from a developer's workspace outside of
 * version control.
 */
@IndexValueClass
public class PreCommitUploadCommit extends CommitAssociatedObjectBase {

    private static final long serialVersionUID = 1L;

    /**
     * The commit the pre-commit is based on.
     */
    private final CommitDescriptor parentCommit;

    /**
     * Files that were added in the pre-commit. The key is the uniform path, the
     * value the content.
     */
    private final PairList<String, String> newFiles;

    /**
     * Files that were changed in the pre-commit. The key is the uniform path, the
     * value the content.
     */
    private final PairList<String, String> changedFiles;

    /**
     * Uniform paths of files that were deleted in the pre-commit.
     */
    private final List<String> deletedFiles;

    /**
     * Test code files that were modified in the pre-commit.
     */
    private final Set<String> testCodeFiles;

    /**
     * Creates a new pre-commit upload from the given data.
     */
    public PreCommitUploadCommit(
                                 String preCommitBranchName,
                                 CommitDescriptor parentCommit,
                                 PairList<String, String> newFiles,
                                 PairList<String, String> changedFiles,
                                 Set<String> deletedFiles,
                                 Set<String> testCodeFiles) {
        // The pre-commit's own commit sits on the pre-commit branch at the current wall-clock
        // time, so every instance gets a new timestamp.
        super(new CommitDescriptor(preCommitBranchName, System.currentTimeMillis()));
        CCSMAssert.isNotNull(parentCommit,
                () -> String.format("Expected \"%s\" to be not null", "parentCommit"));
        this.parentCommit = parentCommit;
        // The inputs are copied and sorted by path, so the stored value does not depend on the
        // order in which the caller supplied the files.
        this.newFiles = new PairList<>(newFiles);
        CollectionUtils.sortByFirst(this.newFiles);
        this.changedFiles = new PairList<>(changedFiles);
        CollectionUtils.sortByFirst(this.changedFiles);
        this.deletedFiles = new ArrayList<>(deletedFiles);
        Collections.sort(this.deletedFiles);
        this.testCodeFiles = new HashSet<>(testCodeFiles);
    }

    /** Returns the user name that made this precommit */
    public String getUsername() {
        return PreCommitUtils.extractPrecommitUserName(getCommit().getBranchName());
    }

    /** Returns the parent commit */
    public CommitDescriptor getParentCommit() {
        return parentCommit;
    }

    /** Returns the new files */
    public PairList<String, String> getNewFiles() {
        return newFiles;
    }

    /** Returns the changed files */
    public PairList<String, String> getChangedFiles() {
        return changedFiles;
    }

    /** Returns the deleted files */
    public List<String> getDeletedFiles() {
        return deletedFiles;
    }

    /** Returns the test code files */
    public UnmodifiableSet<String> getTestFiles() {
        // A stored value written before this field existed can deserialize with testCodeFiles set
        // to null, and an empty set is returned in that case.
        if (testCodeFiles == null) {
            return CollectionUtils.emptySet();
        }
        return CollectionUtils.asUnmodifiable(testCodeFiles);
    }

    /**
     * Returns true if the pre-commit contains no changes
     */
    public boolean isEmpty() {
        // Test code files are not counted, so an upload that lists only test files still counts as
        // empty.
        return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
    }
}
