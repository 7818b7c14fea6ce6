package com.melnevo.core.runtime.impl;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import org.solmerio.lib.commons.collections.PairList;
import java.util.stream.Collectors;
import java.util.UUID;
import java.util.Set;
import java.util.SequencedSet;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/**
 * The child commits of each commit of a project, i.e. the inverse of the parent relation of the commit descriptors.
 */
@Index(name = CommitChildrenIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CommitChildrenIndex implements IProjectIndex, ICommitRollbackableIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "commit-children";

	/** The children by the service call format of their parent. */
	private final ValueIndex<ArrayList<CommitDescriptor>> childrenByParent;

	/** Constructor. */
	public CommitChildrenIndex(IStore store) {
		childrenByParent = ValueIndex.forSerializable(store);
	}

	/** Opens the index of the given project (an empty one for the maintenance project). */
	public static CommitChildrenIndex open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return new CommitChildrenIndex(new InMemoryStore());
		}
		return indexLayer.openNonHistorizedProjectIndex(CommitChildrenIndex.class, projectId);
	}

	/** Records the given commit as child of each of its parents. */
	public synchronized void insertAsChildForParents(ParentedCommitDescriptor commit) throws StorageException {
		CommitDescriptor child = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
		for (CommitDescriptor parent : commit.getParentCommits()) {
			ArrayList<CommitDescriptor> children = loadChildren(parent);
			if (!children.contains(child)) {
				children.add(child);
				childrenByParent.setValue(key(parent), children);
			}
		}
	}

	/** Returns the direct children of the given commit. */
	public List<CommitDescriptor> getChildCommits(CommitDescriptor commit) throws StorageException {
		return loadChildren(commit);
	}

	private ArrayList<CommitDescriptor> loadChildren(CommitDescriptor commit) throws StorageException {
		ArrayList<CommitDescriptor> children = childrenByParent.getValue(key(commit));
		if (children == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(children);
	}

	/** Removes the children of the rolled back commits and the rolled back commits from the children of others. */
	@Override
	public synchronized void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId)
			throws StorageException {
		Set<String> rolledBack = commits.stream().map(CommitChildrenIndex::key).collect(Collectors.toSet());
		childrenByParent.removeValues(rolledBack);
		PairList<String, ArrayList<CommitDescriptor>> entries = childrenByParent.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			ArrayList<CommitDescriptor> children = entries.getSecond(i);
			if (children.removeIf(child -> rolledBack.contains(key(child)))) {
				childrenByParent.setValue(entries.getFirst(i), children);
			}
		}
	}

	private static String key(CommitDescriptor commit) {
		return commit.getBranchName() + ":" + commit.getTimestamp();
	}
}
