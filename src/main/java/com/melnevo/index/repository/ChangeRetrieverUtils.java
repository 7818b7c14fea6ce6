/*
 * Builds rollback requests from one or more RepositoryNeedsRollbackExceptions, merging their
 * rollback IDs, target commits and messages into a single RollbackRequest wrapped in a
 * post-trigger action. The reset variant runs inside the commit tree index's locked access: it
 * loads the tree, resets the scheduled node for the input commit if one exists, persists the tree,
 * and folds any rollback exception raised there into the same request. When a branch renaming
 * facade is given, each target commit is also added under its renamed branch. buildSkipOracle
 * separately returns a predicate that marks nodes older than their branch's configured start
 * timestamp as skippable, never skipping the default branch revision.
 */
package com.melnevo.index.repository;

import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.analysis.configuration.index.model.ProjectBranchingConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for the change retriever pipeline that are specific to the
 * Melnevo server (e.g. requiring {@link CommitTree},
 * {@link BranchRenamingCommitTreeFacade} or {@link ProjectBranchingConfiguration}).
 */
public final class ChangeRetrieverUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a {@link IPostTriggerAction.RequestRollback} for the given exceptions if they request it.
     */
    public static Collection<IPostTriggerAction.RequestRollback> createRollbackRequestForExceptions(
            @Nullable BranchRenamingCommitTreeFacade branchRenamingFacade,
            RepositoryNeedsRollbackException firstException,
            RepositoryNeedsRollbackException... rollbackExceptions) {
        // The first exception is a separate parameter, so this list is never empty and
        // extractRollbackId always reuses an existing ID here.
        List<RepositoryNeedsRollbackException> allRollbackExceptions = Stream
                .concat(Stream.of(firstException), Stream.of(rollbackExceptions)).collect(Collectors.toList());
        UUID rollbackId = extractRollbackId(allRollbackExceptions);
        RollbackRequest rollbackRequest = buildRollbackRequest(allRollbackExceptions, rollbackId, branchRenamingFacade);
        return List.of(new IPostTriggerAction.RequestRollback(rollbackRequest));
    }

    /**
     * Same as
     * {@link #createRollbackRequestForExceptions(BranchRenamingCommitTreeFacade,
     * RepositoryNeedsRollbackException, RepositoryNeedsRollbackException...)}, but
     * also resets the current commit tree node to make sure we pick it up again
     * during the next run.
     */
    public static Collection<IPostTriggerAction.RequestRollback> resetCommitTreeAndCreateRollbackRequest(
            CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
            @Nullable BranchRenamingCommitTreeFacade branchRenamingFacade,
            RepositoryNeedsRollbackException... previousRollbackExceptions) throws StorageException {
        // The load, reset and persist steps all run inside computeLocked, and the lambda's result
        // is what this method returns.
        return commitTreeIndex.computeLocked(commitTreeAccess -> {
            List<RepositoryNeedsRollbackException> allRollbackExceptions = new ArrayList<>(
                    Arrays.asList(previousRollbackExceptions));

            // The ID is fixed before the reset so the node lookup and the final request share it;
            // with no previous exceptions, a fresh random UUID is used.
            UUID rollbackId = extractRollbackId(allRollbackExceptions);
            try {
                resetCommitTree(originalInputCommit, commitTreeAccess, rollbackId);
            } catch (RepositoryNeedsRollbackException e) {
                // A rollback demanded during the reset is not thrown on; it joins the list so its
                // hints and message go into the same request.
                allRollbackExceptions.add(e);
            } catch (StorageException e) {
                LOGGER.atError().withThrowable(e).log(
                        "StorageException while resetting commit tree for rollback of commit {}. "
                                + "The rollback will not be scheduled by this trigger run.",
                        originalInputCommit);
                // The StorageException is rethrown after logging, so no rollback request is built
                // in this case.
                throw e;
            }

            // Reached only when there were no previous exceptions and the reset raised none, so
            // there is nothing to roll back.
            if (allRollbackExceptions.isEmpty()) {
                return Collections.emptyList();
            }

            RollbackRequest rollbackRequest = buildRollbackRequest(allRollbackExceptions, rollbackId,
                    branchRenamingFacade);
            return List.of(new IPostTriggerAction.RequestRollback(rollbackRequest));
        });
    }

    private static UUID extractRollbackId(List<RepositoryNeedsRollbackException> rollbackExceptions) {
        Set<UUID> rollbackIds = CollectionUtils.mapToSet(rollbackExceptions,
                RepositoryNeedsRollbackException::getRollbackId);
        // Empty only when no exceptions were given, which can happen only through the reset
        // variant.
        if (rollbackIds.isEmpty()) {
            return UUID.randomUUID();
        }
        if (rollbackIds.size() > 1) {
            LOGGER.warn("Clashing rollback IDs: {}", StringUtils.concat(rollbackIds, ", "));
        }
        // When IDs clash, an arbitrary one is used after the warning; the commits of all
        // exceptions still end up in the one request.
        return CollectionUtils.getAny(rollbackIds);
    }

    private static RollbackRequest buildRollbackRequest(List<RepositoryNeedsRollbackException> exceptions,
                                                        UUID rollbackId, @Nullable BranchRenamingCommitTreeFacade branchRenamingCommitTreeFacade) {
        // Collecting into a set makes duplicate hints from several exceptions appear only once.
        Set<CommitDescriptor> rollbackCommits = exceptions.stream()
                .flatMap(e -> e.getRollbackToAsSchedulingHints().stream()).collect(Collectors.toSet());
        if (branchRenamingCommitTreeFacade != null) {
            // Renamed descriptors are gathered separately and added after the loop, since adding
            // to rollbackCommits while iterating over it would throw
            // ConcurrentModificationException. Both forms remain: a commit on branch "a" at 100
            // yields ("a", 100) plus (renamed "a", 100).
            Set<CommitDescriptor> renamedCommitDescriptors = HashSet.newHashSet(rollbackCommits.size());
            for (CommitDescriptor commitDescriptor : rollbackCommits) {
                String renamedBranch = branchRenamingCommitTreeFacade.renameBranch(commitDescriptor.getBranchName());
                renamedCommitDescriptors.add(new CommitDescriptor(renamedBranch, commitDescriptor.getTimestamp()));
            }
            rollbackCommits.addAll(renamedCommitDescriptors);
        }
        // The reason holds one message per exception, in list order, separated by newlines.
        String rollbackReason = exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n"));
        return RollbackRequest.builder()
                .withRollbackCommits(rollbackCommits, RollbackRequest.ERollbackInclusiveness.EXCLUSIVE)
                .withReason(rollbackReason).withId(rollbackId).build();
    }

    /**
     * Resets the scheduled node for the given {@code originalInputCommit}, if
     * there is one, and persists the commit tree.
     */
    private static void resetCommitTree(CommitDescriptor originalInputCommit,
                                        CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess, UUID rollbackId)
            throws StorageException, RepositoryNeedsRollbackException {
        CommitTree commitTree = commitTreeAccess.loadTree();
        // If the commit has no scheduled node, the tree is left unchanged but is still persisted
        // below.
        if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
            CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
                    rollbackId);
            scheduledNode.resetScheduledNode();
        }
        commitTreeAccess.persist(commitTree);
    }

    /**
     * The predicate returns true for nodes to skip. Without a branching configuration no node is
     * ever skipped, and the resolver is called once here rather than once per node.
     */
    public static Predicate<CommitTreeNode> buildSkipOracle(MetaIndex projectMetaIndex,
            SupplierWithTwoExceptions<@Nullable String, StorageException, RepositoryException> defaultBranchRevisionResolver)
            throws StorageException, RepositoryException {
        ProjectBranchingConfiguration branchingConfiguration = projectMetaIndex
                .getValue(ProjectBranchingConfiguration.class);
        if (branchingConfiguration == null) {
            return nodeToTest -> false;
        }
        String defaultBranchRevision = defaultBranchRevisionResolver.get();
        return nodeToTest -> {
            // If the resolver returned null, this comparison is false for every node, so no
            // default-branch exemption applies.
            if (nodeToTest.getRevision().getRevision().equals(defaultBranchRevision)) {
                // default branch should never be skipped
                return false;
            }
            Optional<ProjectBranchingConfiguration.BranchConfiguration> configuration = branchingConfiguration
                    .getBranchConfiguration(nodeToTest.getBranchName());
            // A branch without configuration gets start 0, so its nodes are skipped only if their
            // timestamp is negative.
            long startTimestamp = configuration.map(ProjectBranchingConfiguration.BranchConfiguration::getStartTimestamp)
                    .orElse(0L);
            // The adjusted timestamp takes precedence: with start 1000, a node with original 1200
            // but adjusted 900 is skipped.
            long timestamp = nodeToTest.getAdjustedTimestamp().orElse(nodeToTest.getOriginalTimestamp());
            return timestamp < startTimestamp;
        };
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ChangeRetrieverUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
