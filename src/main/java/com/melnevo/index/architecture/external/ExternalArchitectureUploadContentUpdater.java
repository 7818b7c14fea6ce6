/*
 * Collects the staged architecture uploads behind the new nodes of the architecture-upload commit
 * tree and writes their net effect to the content index and the repository logs.
 * processCommitsForNodes looks up each node's upload by branch and original timestamp. It feeds
 * every added, edited or deleted path, in node order, into one ArchitectureChangeSquasher.
 * storeChanges then writes the squashed changes once and logs them under the scheduling commit,
 * using the message and user of the last upload found.
 */
package com.melnevo.index.architecture.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.UploadedArchitectureTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Applies the architecture uploads of a commit of the architecture upload commit tree to the content: uploaded
 * architectures are added or replaced, deleted ones removed, and the change is logged.
 */
public class ExternalArchitectureUploadContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The staged uploads. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalArchitectureUploadIndex uploadIndex;

	/** The content to update. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "content")
	private TokenElementIndex contentIndex;

	/** The repository log. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	/** The repository log of files. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	/** The commit tree of architecture uploads. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "architecture-uploads-commit-tree")
	private CommitTreeIndex commitTreeIndex;

	/** The changes of the commit tree. */
	@DeltaSource.Named(name = "architecture-uploads-commit-tree", index = CommitTreeIndex.class)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		// A single squasher spans all nodes, so several uploads touching the same path reach
		// storeChanges as the one entry the squasher keeps for that path.
		ArchitectureChangeSquasher squasher = new ArchitectureChangeSquasher();
		ArchitectureUploadInfo lastUpload = null;
		for (ICommitTreeNode node : commitTreeNodes) {
			CommitDescriptor uploadCommit = new CommitDescriptor(node.getRevision().getBranchName(),
					node.getOriginalTimestamp());
			ArchitectureUploadInfo upload = uploadIndex.getExternalUpload(uploadCommit);
			// A node without a staged upload is logged and skipped instead of failing the whole
			// batch, and it never becomes lastUpload.
			if (upload == null) {
				LOGGER.warn("Could not find architecture upload for commit {}", uploadCommit);
				continue;
			}
			lastUpload = upload;
			// Asks the content index which of this upload's raw path strings already exist, so
			// each path is reported as either an edit or an add. Content is written only after the
			// loop, so a path added by an earlier node of the same batch still counts as absent
			// here.
			Set<String> existing = new HashSet<>(contentIndex.getContainedUniformPaths(upload.getUniformPaths()));
			// Paths and architectures are parallel lists: the XML at index i belongs to the path
			// at index i.
			for (int i = 0; i < upload.getUniformPaths().size(); i++) {
				String path = upload.getUniformPaths().get(i);
				squasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(path), upload.getArchitectures().get(i),
						existing.contains(path));
			}
			// Deletes are reported after the adds and edits of the same upload. A path that
			// appears in both lists of one upload is therefore reported as deleted last.
			upload.getDeletedArchitectures().stream().map(UniformPathCompatibilityUtil::convert)
					.forEach(squasher::reportDelete);
		}
		// If no node had an upload, nothing is written and no log entry is made.
		if (lastUpload == null) {
			return;
		}
		// The log entry takes its message and user from the last upload found, even when earlier
		// uploads also contributed changes.
		storeChanges(squasher.getOperationsByPath(), lastUpload);
	}

	private void storeChanges(Map<UniformPath, ArchitectureChangeSquasher.UniformPathChange> changes,
			ArchitectureUploadInfo upload) throws StorageException {
		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		List<String> deleted = new ArrayList<>();
		List<UniformPath> changed = new ArrayList<>();
		List<UniformPath> deletedPaths = new ArrayList<>();
		int added = 0;
		for (Map.Entry<UniformPath, ArchitectureChangeSquasher.UniformPathChange> entry : changes.entrySet()) {
			String path = entry.getKey().toStringAsMigrationFrontier();
			ArchitectureChangeSquasher.UniformPathChange change = entry.getValue();
			// A deleted path is kept twice: as a string for removing content and as a UniformPath
			// for the file log.
			if (change.getRepositoryChangeType() == ERepositoryChangeType.DELETE) {
				deleted.add(path);
				deletedPaths.add(entry.getKey());
				continue;
			}
			// Only ADD counts as added; every other non-delete change counts as changed. With 3
			// adds and 2 edits, added is 3 and changed.size() - added is 2.
			if (change.getRepositoryChangeType() == ERepositoryChangeType.ADD) {
				added++;
			}
			changed.add(entry.getKey());
			// Each architecture is stored as an XML token element carrying the
			// uploaded-architecture detail. orElseThrow throws if a non-delete change has no
			// content.
			contentValues.add(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.XML, false,
					change.getContent().orElseThrow(), CollectionUtils.emptyList(),
					List.of(new UploadedArchitectureTokenElementDetail())));
		}
		// Each map key lands in exactly one of the two lists, so the order of setting and removing
		// cannot make them undo each other.
		contentIndex.setTokenElements(contentValues);
		contentIndex.removeTokenElements(deleted);
		// One log entry covers the whole batch, with the counts added, changed minus added, and
		// deleted.
		RepositoryContentUpdaterUtils.writeRepositoryLogEntry(getSchedulingCommit(), EExternalUploadType.ARCHITECTURE,
				upload.getMessage(), upload.getUsername(), added, changed.size() - added, deleted.size(), logIndex,
				ECommitType.ARCHITECTURE_CHANGE);
		RepositoryContentUpdaterUtils.writeRepositoryLogFileEntries(getSchedulingCommit(), changed, deletedPaths,
				ECommitType.ARCHITECTURE_CHANGE, logFileIndex);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ARCHITECTURE;
	}
}
