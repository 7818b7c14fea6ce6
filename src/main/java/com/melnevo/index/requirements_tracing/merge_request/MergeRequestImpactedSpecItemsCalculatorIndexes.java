/*
 * Opens the project indexes needed to compare a merge request's source branch head with its merge
 * base, and hands them out through getters. The constructor stores its inputs, copies the source
 * branch's ancestors into a set, then calls openIndexes, so every index field is set before any
 * getter can run. Reference and token indexes are opened twice, once at the source head commit and
 * once at the merge base. Spec item history is read only at the source head, and the repository
 * log indexes get no history option. specItemReferencesPresentInCodeBase probes both reference
 * snapshots so callers can skip slower searches.
 */
package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.wia.SpecItem;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Holds references to relevant indexes for the {@link MergeRequestImpactedSpecItemsCalculator} */
public class MergeRequestImpactedSpecItemsCalculatorIndexes {

	private final CommitDescriptor sourceBranchHead;
	private final MergeBaseInfo mergeBaseInfo;
	/**
	 * Filled once in the constructor. As a HashSet, its lookups rely on CommitDescriptor's equals
	 * and hashCode.
	 */
	private final Set<CommitDescriptor> ancestorsOfSource = new HashSet<>();
	private final ProjectStorageSystem projectStorageSystem;
	private final GlobalStorageSystem globalStorageSystem;

	private final IParallelTaskExecutor parallelTaskExecutor;

	private IssueReferenceIndex issueReferenceIndexAtSourceHead;
	private IssueReferenceIndex issueReferenceIndexAtMergeBase;

	private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtSourceHead;
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndexAtMergeBase;

	private TokenElementIndex tokenElementIndexAtSourceHead;
	private TokenElementIndex tokenElementIndexAtMergeBase;

	private WorkItemHistoryIndexAggregation<SpecItem> specItemHistoryIndex;

	private RepositoryLogIndex repositoryLogIndex;
	private RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * Kept as a field, unlike the merge base option, which stays local to openIndexes, because
	 * getHistoryAccessOptionAtSourceHead hands it out.
	 */
	private HistoryAccessOption historyAccessOptionAtSourceHead;

	public MergeRequestImpactedSpecItemsCalculatorIndexes(
			CommitDescriptor sourceBranchHead,
			MergeBaseInfo mergeBaseInfo,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem,
			IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		this.sourceBranchHead = sourceBranchHead;
		this.mergeBaseInfo = mergeBaseInfo;
		this.parallelTaskExecutor = parallelTaskExecutor;
		// Each parented descriptor is rebuilt as a plain CommitDescriptor, the same type as
		// sourceBranchHead and getMergeBase, so callers can test these commits against the set.
		for (ParentedCommitDescriptor parentedCommitDescriptor : mergeBaseInfo.getAncestorsOfSource()) {
			this.ancestorsOfSource.add(new CommitDescriptor(parentedCommitDescriptor));
		}
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;

		// Runs only after sourceBranchHead, mergeBaseInfo and projectStorageSystem are assigned,
		// since openIndexes reads all three. Any StorageException while opening escapes the
		// constructor, so no half-built object is returned.
		this.openIndexes();
	}

	private void openIndexes() throws StorageException {
		// Each option pins reads to one commit, so each pair of indexes below sees the two
		// snapshots being compared.
		this.historyAccessOptionAtSourceHead = HistoryAccessOption.readCommit(
				sourceBranchHead);

		HistoryAccessOption historyAccessOptionAtMergeBase = HistoryAccessOption.readCommit(
				this.mergeBaseInfo.getMergeBase());

		this.specItemCodeReferenceIndexAtSourceHead = projectStorageSystem.openProjectIndex(
				SpecItemCodeReferenceIndex.class, historyAccessOptionAtSourceHead);

		this.specItemCodeReferenceIndexAtMergeBase = projectStorageSystem.openProjectIndex(
				SpecItemCodeReferenceIndex.class, historyAccessOptionAtMergeBase);

		this.issueReferenceIndexAtSourceHead = projectStorageSystem.openProjectIndex(
				IssueReferenceIndex.class, historyAccessOptionAtSourceHead
		);
		this.issueReferenceIndexAtMergeBase = projectStorageSystem.openProjectIndex(
				IssueReferenceIndex.class, historyAccessOptionAtMergeBase
		);

		// Both token element indexes are opened with the same extra "content" argument, so the two
		// snapshots stay comparable.
		this.tokenElementIndexAtSourceHead = projectStorageSystem.openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOptionAtSourceHead
		);
		this.tokenElementIndexAtMergeBase = projectStorageSystem.openProjectIndex(
				TokenElementIndex.class, "content",
				historyAccessOptionAtMergeBase
		);

		// Spec item history is aggregated only at the source head; this class opens no merge-base
		// counterpart for it.
		this.specItemHistoryIndex = WorkItemHistoryIndexAggregation.forSpecItems(
				this.projectStorageSystem,
				this.historyAccessOptionAtSourceHead
		);

		// Opened with a null history option, unlike the indexes above, which are each tied to one
		// of the two commits.
		this.repositoryLogIndex = projectStorageSystem.openProjectIndex(
				RepositoryLogIndex.class, null
		);

		this.repositoryLogFileIndex = projectStorageSystem.openProjectIndex(
				RepositoryLogFileIndex.class, null
		);
	}

	public IssueReferenceIndex getIssueReferenceIndexAtSourceHead() {
		return issueReferenceIndexAtSourceHead;
	}

	public IssueReferenceIndex getIssueReferenceIndexAtMergeBase() {
		return issueReferenceIndexAtMergeBase;
	}

	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtSourceHead() {
		return specItemCodeReferenceIndexAtSourceHead;
	}

	public SpecItemCodeReferenceIndex getSpecItemCodeReferenceIndexAtMergeBase() {
		return specItemCodeReferenceIndexAtMergeBase;
	}

	public TokenElementIndex getTokenElementIndexAtSourceHead() {
		return tokenElementIndexAtSourceHead;
	}

	public TokenElementIndex getTokenElementIndexAtMergeBase() {
		return tokenElementIndexAtMergeBase;
	}

	public RepositoryLogIndex getRepositoryLogIndex() {
		return repositoryLogIndex;
	}

	public RepositoryLogFileIndex getRepositoryLogFileIndex() {
		return repositoryLogFileIndex;
	}

	public WorkItemHistoryIndexAggregation<SpecItem> getSpecItemHistoryIndex() {
		return specItemHistoryIndex;
	}

	public ProjectStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}

	public GlobalStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	public CommitDescriptor getSourceBranchHead() {
		return sourceBranchHead;
	}

	/**
	 * Delegates to mergeBaseInfo, the same object openIndexes used to build the merge-base option.
	 */
	public CommitDescriptor getMergeBase() {
		return this.mergeBaseInfo.getMergeBase();
	}

	public MergeBaseInfo getMergeBaseInfo() {
		return mergeBaseInfo;
	}

	/**
	 * Returns the internal set itself, so a caller's changes are seen by every other user of this
	 * object.
	 */
	public Set<CommitDescriptor> getAncestorsOfSource() {
		return ancestorsOfSource;
	}

	public HistoryAccessOption getHistoryAccessOptionAtSourceHead() {
		return historyAccessOptionAtSourceHead;
	}

	public IParallelTaskExecutor getParallelTaskExecutor() {
		return parallelTaskExecutor;
	}

	/**
	 * Quickly determines whether there are any spec item references in the code base at all, so that slower
	 * extensive searches can be skipped
	 */
	public boolean specItemReferencesPresentInCodeBase() throws StorageException {
		// Looks up the fixed key "##non-empty##" in each snapshot, and a non-null result from
		// either counts as present. Because of the short-circuit, the source head is queried only
		// when the merge base returns null.
		return specItemCodeReferenceIndexAtMergeBase.getSpecItemCodeReferences("##non-empty##") != null
				|| specItemCodeReferenceIndexAtSourceHead.getSpecItemCodeReferences("##non-empty##") != null;
	}
}
