/*
 * Turns the commits of external architecture uploads into entries of the content, element history
 * and repository log indices. processCommitsForNodes reads each commit tree node's upload info and
 * feeds its added or edited paths and its deletions into one ArchitectureChangeSquasher, so
 * several uploads in a batch collapse into a single change per uniform path. storeSquashedChanges
 * then checks each squashed path against the content index and collects history, log and content
 * writes, which persistSquashedChanges applies afterwards. Whether an uploaded path counts as an
 * add or an edit depends on the paths stored at the parent commit in the upload branching layer. A
 * summary log entry with add, edit and delete counts is written last.
 */
package com.melnevo.index.architecture.external;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.UploadedArchitectureTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Persists the data of the external uploads from the {@link ExternalArchitectureUploadIndex} into
 * the respective indices (content {@link TokenElementIndex}, element history, log) by processing the
 * given commit tree nodes.
 */
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Revision label passed to writeRepositoryLogEntry for the summary log entry of a batch.
	 */
	private static final String REVISION_PREFIX = "Architecture Analysis";

	/** Must match {@link ExternalArchitectureUploadChangeRetriever#REPOSITORY_IDENTIFIER} */
	@Override
	protected String getRepositoryIdentifier() {
		return ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected ECommitType getCommitType() {
		return ECommitType.ARCHITECTURE_CHANGE;
	}

	/**
	 * Read through a TokenElementIndexCache to see whether a path already holds an architecture,
	 * and written with the new and removed token elements.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "content")
	private TokenElementIndex contentIndex;

	/**
	 * Branching layer of the upload index, used both to read the commit of a node and to open a
	 * read view at that commit's parent.
	 */
	@BranchingLayerAccess(ExternalArchitectureUploadIndex.class)
	private IBranchingLayer externalArchitectureUploadBranchingLayer;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "external-architecture-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(index = CommitTreeIndex.class, name = "external-architecture-commit-tree")
	private KeyDelta commitTreeDelta;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {

		/* Step 1: squash the changes of all new upload infos and store them */
		ArchitectureUploadInfo uploadInfo = null;
		// A single squasher is shared by all nodes of the batch, so the changes of all uploads in
		// the batch are merged per path before anything is stored.
		ArchitectureChangeSquasher architectureChangeSquasher = new ArchitectureChangeSquasher();
		for (ICommitTreeNode node : commitTreeNodes) {
			// uploadInfo keeps its value after the loop, so only the last node's message and
			// username reach the summary log entry.
			uploadInfo = getExternalUploadIndex(node).getCommitInfo();
			processUploadInfo(uploadInfo, architectureChangeSquasher, node);
		}
		storeSquashedChanges(architectureChangeSquasher);

		/* Step 2: write the log file entry */
		if (uploadInfo != null) {
			// Counts the squashed operations per change type; for example, squashed changes ADD a,
			// EDIT b and ADD c yield 2 adds, 1 edit and 0 deletes.
			CounterSet<ERepositoryChangeType> counterSet = new CounterSet<>( //
					CollectionUtils.map(architectureChangeSquasher.getOperationsByPath().values(),
							ArchitectureChangeSquasher.UniformPathChange::getRepositoryChangeType));
			writeRepositoryLogEntry(getSchedulingCommit(), REVISION_PREFIX, uploadInfo.getMessage(),
					uploadInfo.getUsername(), counterSet.getValue(ERepositoryChangeType.ADD),
					counterSet.getValue(ERepositoryChangeType.EDIT), counterSet.getValue(ERepositoryChangeType.DELETE));
		}
	}

	private void storeSquashedChanges(ArchitectureChangeSquasher architectureChangeSquasher)
			throws StorageException {
		Map<UniformPath, ArchitectureChangeSquasher.UniformPathChange> operationsByPath = architectureChangeSquasher
				.getOperationsByPath();
		PairList<UniformPath, ElementHistoryEntry> historyValues = new PairList<>(operationsByPath.size());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(operationsByPath.size());
		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		List<UniformPath> removedContentElements = new ArrayList<>();

		// Built once from all squashed paths before the loop and then queried per path for the
		// existence check.
		TokenElementIndexCache tokenIndexCache = createTokenIndexCache(operationsByPath);

		for (Map.Entry<UniformPath, ArchitectureChangeSquasher.UniformPathChange> entry : operationsByPath.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			ArchitectureChangeSquasher.UniformPathChange uniformPathChange = entry.getValue();
			ERepositoryChangeType changeType = uniformPathChange.getRepositoryChangeType();
			boolean isDelete = changeType == ERepositoryChangeType.DELETE;
			boolean architectureExists = tokenIndexCache.getTokenElementInfo(uniformPath) != null;

			// A delete of an architecture that never existed in the content index only gets a warning,
			// no history, log file or content entries.
			if (isDelete && !architectureExists) {
				LOGGER.warn("Ignored attempt to delete non-existing architecture: " + uniformPath);
				continue;
			}

			// The history entry carries the change type mapped by toHistoryChangeType, the
			// scheduling commit and the architecture origin.
			historyValues.add(uniformPath, new ElementHistoryEntry(changeType.toHistoryChangeType(),
					getSchedulingCommit(), EChangeEntryOrigin.ARCHITECTURE_CHANGES));
			// A per-path log entry of the architecture commit type, flagged as a delete when the
			// squashed change is one.
			logFileEntries.add(new RepositoryLogFileEntry(getSchedulingCommit(), uniformPath,
					ECommitType.ARCHITECTURE_CHANGE, null, isDelete));

			if (isDelete) {
				// Each path is visited once, so it lands either in the removal list or in
				// contentValues, never both.
				removedContentElements.add(uniformPath);
			} else {
				// Content entries are keyed by the migration-frontier string form of the path, the
				// same form used for removals.
				String uniformPathAsString = uniformPath.toStringAsMigrationFrontier();
				contentValues.add(uniformPathAsString, createTokenElement(uniformPathAsString, uniformPathChange));
			}
		}

		// All writes happen only after the loop, so a failure in createTokenElement leaves all
		// four indices unwritten for this batch.
		persistSquashedChanges(historyValues, logFileEntries, contentValues, removedContentElements);
	}

	private TokenElementIndexCache createTokenIndexCache(
			Map<UniformPath, ArchitectureChangeSquasher.UniformPathChange> operationsByPath)
			throws StorageException {
		return new TokenElementIndexCache(contentIndex,
				new ArrayList<>(operationsByPath.keySet()));
	}

	private void persistSquashedChanges(PairList<UniformPath, ElementHistoryEntry> historyValues,
										List<RepositoryLogFileEntry> logFileEntries,
										PairList<String, TokenElementInfo> contentValues,
										List<UniformPath> removedContentElements) throws StorageException {
		// Log entries go first, then history, then new content, and removals last.
		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex.setHistoryEntries(UniformPathCompatibilityUtil.convertPairList(historyValues));
		contentIndex.setTokenElements(contentValues);
		contentIndex.removeTokenElements(UniformPathCompatibilityUtil.asUniformPathStrings(removedContentElements));
	}

	private static TokenElementInfo createTokenElement(String uniformPathAsString,
			ArchitectureChangeSquasher.UniformPathChange uniformPathChange) {
		// Deletes never get here because storeSquashedChanges branches on isDelete before calling
		// this.
		CCSMAssert.isFalse(uniformPathChange.getRepositoryChangeType() == ERepositoryChangeType.DELETE,
				"Cannot create token element for deleted path");

		if (uniformPathChange.getContent().isPresent()) {
			// The uploaded text is preprocessed as XML, and the single
			// UploadedArchitectureTokenElementDetail marks the element as an uploaded
			// architecture.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPathAsString, ELanguage.XML, false,
					uniformPathChange.getContent().get(), CollectionUtils.emptyList(),
					Collections.singletonList(new UploadedArchitectureTokenElementDetail()));
		}

		// An add or edit without content aborts storing the whole batch with an AssertionError.
		throw new AssertionError("Content was null for " + uniformPathAsString + " (Change: " + uniformPathChange.getRepositoryChangeType() + ")");
	}

	private void processUploadInfo(ArchitectureUploadInfo uploadInfo,
								   ArchitectureChangeSquasher architectureChangeSquasher,
								   ICommitTreeNode commitTreeNode) throws StorageException {
		IBranchCommitInfo commitInfo = getBranchCommitInfo(commitTreeNode);
		// Paths present at the parent commit of this node's upload, empty when the commit has no
		// parent.
		Set<String> existingArchitectures = getExistingArchitectures(commitInfo);

		List<String> uniformPaths = uploadInfo.getUniformPaths();
		Set<String> editedArchitectures = new HashSet<>(uniformPaths);
		// Keeps the uploaded paths that already existed; for example, parent {a, b} and upload [b,
		// c] give edited {b}, so b is reported as an edit and c as an add.
		editedArchitectures.retainAll(existingArchitectures);

		for (int i = 0; i < uniformPaths.size(); i++) {
			// The architectures list is read by the same index as uniformPaths, so it must have at
			// least as many entries, in matching order.
			String architectureXml = uploadInfo.getArchitectures().get(i);
			String uniformPath = uniformPaths.get(i);

			architectureChangeSquasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(uniformPath),
					architectureXml, editedArchitectures.contains(uniformPath));
		}

		// Deletes are reported after all adds and edits of the same upload.
		uploadInfo.getDeletedArchitectures().stream().map(UniformPathCompatibilityUtil::convert)
				.forEach(architectureChangeSquasher::reportDelete);
	}

	/** Returns the branch commit info of the external upload index for the given node (used to detect add/edit/delete events) */
	private IBranchCommitInfo getBranchCommitInfo(ICommitTreeNode commitTreeNode) throws StorageException {
		// The commit is looked up by the node's branch name and its original timestamp.
		return externalArchitectureUploadBranchingLayer
				.readCommit(commitTreeNode.getRevision().getBranchName(), commitTreeNode.getOriginalTimestamp());
	}

	/** Returns the architecture paths of the parent commit, or an empty set if there is none */
	private Set<String> getExistingArchitectures(IBranchCommitInfo commitInfo) throws StorageException {
		// Without a parent commit every uploaded path is reported as an add.
		if (commitInfo.getParentCommitBranchAndTimestamp() == null) {
			return new HashSet<>();
		}
		Pair<String, Long> branchNameAndTimestamp = commitInfo.getParentCommitBranchAndTimestamp();
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readTimestamp(branchNameAndTimestamp.getFirst(), branchNameAndTimestamp.getSecond());
		// Opens the upload index as it was at the parent's branch and timestamp, so
		// getAllArchitecturePaths reflects the state before this upload.
		ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
				externalArchitectureUploadBranchingLayer.openStore(historyAccessOption));
		return new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
	}

	@Override
	protected IBranchingLayer getExternalUploadBranchingLayer() {
		return externalArchitectureUploadBranchingLayer;
	}

	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex(ICommitTreeNode node)
			throws StorageException {
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex(node);
	}

	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(IStore baseStore) {
		// Wraps the given store; getExistingArchitectures uses it for the parent-commit view.
		return new ExternalArchitectureUploadIndex(baseStore);
	}
}
