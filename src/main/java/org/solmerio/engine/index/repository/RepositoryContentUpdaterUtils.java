package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.RepositoryChangeEntry;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helpers for the repository content updater: finding commit tree nodes that still have to be
 * scanned, decoding file text, and filtering change entries.
 */
public class RepositoryContentUpdaterUtils {

  /** Returns a list of required nodes, that need to be scanned. */
  public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(ParentedCommitDescriptor startCommit,
      ICommitTreeNode currentNode, BranchRenamingCommitTreeFacade branchRenamingCommitTree,
      CommitDescriptorIndex commitDescriptorIndex, boolean skipEmptyParents) throws StorageException {

    List<ICommitTreeNode> requiredNodes = new ArrayList<>();

    // 1. at first, iterate over parents, stored in the commit descriptor
    CommitDescriptor parentCommitDescriptor = startCommit.getFirstParentCommit();
    ICommitTreeNode parentNode = loadFirstParentNode(currentNode, branchRenamingCommitTree, skipEmptyParents);
    // Walks two first-parent chains side by side: the one recorded in the commit descriptor index
    // and the one in the commit tree. It stops when they meet or when either chain ends.
    while (parentCommitDescriptor != null && parentNode != null) {
      String parentBranchName = branchRenamingCommitTree.renameBranch(parentNode.getRevision().getBranchName());
      // Branch names from the tree are renamed first, so a renamed branch still counts as the same
      // parent.
      if (parentCommitDescriptor.getBranchName().equals(parentBranchName)
          && parentCommitDescriptor.getTimestamp() == parentNode.getAdjustedTimestamp().getAsLong()) {
        // both interpreted as first parent, nothing more to do here
        break;
      }
      // The descriptor chain is ahead in time, so only it moves back. A tree node that is newer,
      // or has the same time on another branch, is not a recorded parent and must be scanned.
      if (parentNode.getAdjustedTimestamp().getAsLong() < parentCommitDescriptor.getTimestamp()) {
        parentCommitDescriptor = commitDescriptorIndex.getCommit(parentCommitDescriptor).getFirstParentCommit();
      } else {
        requiredNodes.add(parentNode);
        parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree, skipEmptyParents);
      }
    }
    // 2. if the remaining parent was skipped, add it and all of its parents
    if (parentNode != null && parentNode.getState() == ECommitTreeNodeState.SKIPPED) {
      do {
        requiredNodes.add(parentNode);
        parentNode = loadFirstParentNode(parentNode, branchRenamingCommitTree, skipEmptyParents);
      } while (parentNode != null);
    }

    return requiredNodes;
  }

  /** Loads the first parent of the given {@code treeNode}. */
  private static ICommitTreeNode loadFirstParentNode(ICommitTreeNode treeNode, ICommitTree commitTree,
      boolean skipEmptyParents) {

    // With skipEmptyParents, empty parents are passed over and the first non-empty one is taken.
    // Null means there is no parent.
    if (skipEmptyParents) {
      List<? extends ICommitTreeNode> parents = treeNode.getNonEmptyParents();
      if (parents.isEmpty()) {
        return null;
      }
      return parents.get(0);
    }
    if (treeNode.getParentRevisions().isEmpty()) {
      return null;
    }
    // The revision is resolved through the given tree, which for the callers above is the
    // branch-renaming facade.
    return commitTree.getNodeByRevision(treeNode.getParentRevisions().get(0));
  }

  /** Get text content from binary content */
  public static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
    String result = StringUtils.bytesToString(content, encoding);
    // Line breaks are unified to "\n", so text decoded from CRLF and LF files compares equal.
    return StringUtils.replaceLineBreaks(result, "\n");
  }

  /**
   * Prepends the hidden element connector to the passed commit message if the
   * flag is set. Otherwise the commit message is returned directly.
   */
  public static String getPrefixedCommitMessage(String commitMessage, boolean hiddenElementConnector) {
    if (hiddenElementConnector) {
      return "[Hidden Import] " + commitMessage;
    }
    return commitMessage;
  }

  /**
   * Creates a commit tree revision from the given change entity.
   */
  public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
    return new CommitTreeRevision(changeEntry.getRevision(), changeEntry.getCommit().getBranchName());
  }

  /**
   * Filters changes that relate to excluded resources and filters out resources,
   * that are deleted. Returns an empty list, if all resources are filtered out.
   */
  public static List<RepositoryChangeEntry> filterModifiedEntries(List<RepositoryChangeEntry> entries,
      com.melnevo.index.repository.IRepositoryConnection repositoryConnection) {
    // A null entry fails the assertion instead of being dropped silently.
    return CollectionUtils.filter(entries, entry -> {
      CCSMAssert.isNotNull(entry, "Change entry may not be null!");
      return repositoryConnection.isIncluded(entry.getRepositoryPath().toString())
          && entry.getChangeType() != ERepositoryChangeType.DELETE;
    });
  }

  /**
   * Writes the repository log entry of an external upload of the given type at the given commit. The revision is the
   * upload type's synthetic revision of the commit.
   */
  public static void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType, String message,
      String user, int numAddedFiles, int numChangedFiles, int numDeletedFiles, RepositoryLogIndex logIndex,
      ECommitType commitType) throws StorageException {
    writeRepositoryLogEntry(commit, uploadType, message, user, numAddedFiles, numChangedFiles, numDeletedFiles, null,
        logIndex, commitType);
  }

  /**
   * Writes the repository log entry of an external upload of the given type at the given commit, with the time of
   * the upload if known.
   */
  public static void writeRepositoryLogEntry(CommitDescriptor commit, EExternalUploadType uploadType, String message,
      String user, int numAddedFiles, int numChangedFiles, int numDeletedFiles, @Nullable Long uploadTimestamp,
      RepositoryLogIndex logIndex, ECommitType commitType) throws StorageException {
    logIndex.setEntry(new RepositoryLogEntry(uploadType.getRevisionName(commit), commit, message, user,
        numAddedFiles, numChangedFiles, numDeletedFiles, uploadType.getConnectorId(), commitType, uploadTimestamp));
  }

  /** Writes the log file entries of the changed (added or edited) and the deleted paths at the given commit. */
  public static void writeRepositoryLogFileEntries(CommitDescriptor commit, List<UniformPath> changedPaths,
      List<UniformPath> deletedPaths, ECommitType commitType, RepositoryLogFileIndex logFileIndex)
      throws StorageException {
    List<RepositoryLogFileEntry> entries = new ArrayList<>();
    changedPaths.forEach(path -> entries.add(new RepositoryLogFileEntry(commit, path, commitType, null, false)));
    deletedPaths.forEach(path -> entries.add(new RepositoryLogFileEntry(commit, path, commitType, null, true)));
    logFileIndex.insertEntries(entries);
  }

  /**
   * Returns the log file entries of the code commits in the history of the given commit that are newer than the given
   * timestamp.
   */
  public static List<RepositoryLogFileEntry> getRepositoryLogFileEntries(long lowerTimestampBoundary,
      CommitDescriptor lastCommit, CommitDescriptorIndex commitDescriptorIndex, RepositoryLogIndex logIndex,
      RepositoryLogFileIndex logFileIndex) throws StorageException {
    List<CommitDescriptor> commits = commitDescriptorIndex.getCommitHistory(lastCommit, lowerTimestampBoundary);
    List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(commits);
    List<CommitDescriptor> codeCommits = new ArrayList<>();
    for (int i = 0; i < commits.size(); i++) {
      RepositoryLogEntryAggregate logEntry = logEntries.get(i);
      if (logEntry != null && logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT)) {
        codeCommits.add(commits.get(i));
      }
    }
    return CollectionUtils.filter(logFileIndex.getEntriesByCommits(codeCommits),
        entry -> entry.getCommitType() == ECommitType.CODE_COMMIT);
  }

  /** Returns the paths that the entries change and whose latest entry (by commit) is no deletion. */
  public static Set<UniformPath> determineChangedAndStillPresentFiles(List<RepositoryLogFileEntry> entries) {
    Map<UniformPath, Boolean> deletedByPath = new LinkedHashMap<>();
    for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries)) {
      deletedByPath.put(entry.getUniformPath(), entry.isDeleted());
    }
    Set<UniformPath> result = new LinkedHashSet<>();
    deletedByPath.forEach((path, deleted) -> {
      if (!deleted) {
        result.add(path);
      }
    });
    return result;
  }
}
