package com.melnevo.index.testimpact;

import com.google.common.collect.Lists;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

public class TestDeltaCalculator {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Computes the tests that were changed or deleted in the commits that are merged by the given commit.
     */
    public static Set<PartitionAndPath> getTestDelta(CommitDescriptor currentCommit,
                                                     CommitDescriptorIndex commitDescriptorIndex,
                                                     CoverageUnitChangeIndex testwiseCoverageChangeIndex) throws StorageException, CommitResolutionException {
        // For a non-merge commit this list is empty, so the delta is empty.
        List<CommitDescriptor> unmergedCommits = getUnmergedCommits(currentCommit, commitDescriptorIndex);
        Set<PartitionAndPath> changedOrDeletedTests = new HashSet<>();
        // Batches of 500 commits bound the size of each index read; with 1200 unmerged commits
        // that gives three reads of 500, 500 and 200.
        for (List<CommitDescriptor> commitBatch : Lists.partition(unmergedCommits, 500)) {
            List<CoverageUnitChangeEntry> testChangeEntries = CollectionUtils
                    .filterNullEntries(testwiseCoverageChangeIndex.getEntries(commitBatch));
            for (CoverageUnitChangeEntry testChangeEntry : testChangeEntries) {
                changedOrDeletedTests.addAll(testChangeEntry.getChangedTests());
                changedOrDeletedTests.addAll(testChangeEntry.getDeletedTests());
            }
        }
        return changedOrDeletedTests;
    }

    /**
     * Returns the commits that exist in one of the side branches that should be merged into the master branch
     * by the given commit.
     */
    public static List<CommitDescriptor> getUnmergedCommits(CommitDescriptor currentCommit,
                                                            CommitDescriptorIndex commitDescriptorIndex) throws StorageException,
            CommitResolutionException {
        List<CommitDescriptor> unmergedCommits = new ArrayList<>();
        ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(currentCommit);
        UnmodifiableList<CommitDescriptor> parentCommits = parentedCommit.getParentCommits();

        // Starting at 1 skips the first parent, which is the target branch; each further parent of
        // an octopus merge adds its own unmerged commits.
        for (int i = 1; i < parentCommits.size(); i++) {
            unmergedCommits
                    .addAll(getCommitsToBeMerged(parentedCommit.getFirstParentCommit(), parentCommits.get(i),
                            commitDescriptorIndex));
        }
        return unmergedCommits;
    }

    /**
     * Returns the list of all commits in the history of the given "source" commit up to the master branch commit
     * whose changes should be merged into the master branch by the given source commit. If no merge base can be found,
     * the whole history of the source commit is returned.
     */
    private static List<CommitDescriptor> getCommitsToBeMerged(CommitDescriptor targetCommit, CommitDescriptor sourceCommit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException, CommitResolutionException {
        Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex);
        if (mergeBaseInfo.isPresent()) {
            return CollectionUtils.map(mergeBaseInfo.get().getAncestorsOfSource(), ParentedCommitDescriptor::getCommit);
        }
        // A history start of 0L takes the whole history, so with no merge base the result can be
        // very large; the warning reports its size.
        List<CommitDescriptor> sourceHistory = commitDescriptorIndex.getCommitHistory(sourceCommit, 0L);
        LOGGER.warn("Found no merge base of {} and {}. " +
                        "Treating all {} commits of the source history as unmerged.",
                sourceCommit, targetCommit, sourceHistory.size());
        return sourceHistory;
    }
}
