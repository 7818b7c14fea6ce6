package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Per code file (uniform path), the issues whose commits changed it.
 */
@Index(name = PathIssueIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class PathIssueIndex extends SerializationBasedValueIndexBase<HashSet<MelnevoIssueId>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "path-issues";

	/** Constructor. */
	public PathIssueIndex(IStore store) {
		super(store);
	}

	/** Adds the issues to those of each of the files. */
	public void addIssues(Collection<String> uniformPaths, Collection<MelnevoIssueId> issueIds)
			throws StorageException {
		PairList<String, HashSet<MelnevoIssueId>> entries = new PairList<>();
		uniformPaths.forEach(path -> entries.add(path, new HashSet<>(issueIds)));
		setOrMergeValues(entries, (existing, added) -> {
			HashSet<MelnevoIssueId> merged = new HashSet<>(existing);
			merged.addAll(added);
			return merged;
		});
	}

	/** Removes the entries of the files. */
	public void removePaths(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/**
	 * Returns, for each of the files, those of the given issues that changed it (files changed by none of them are
	 * left out).
	 */
	public SetMap<UniformPath, MelnevoIssueId> getPathToIssueMappingForAffectedIssues(Set<UniformPath> uniformPaths,
			Set<MelnevoIssueId> issueIds) throws StorageException {
		List<UniformPath> paths = new ArrayList<>(uniformPaths);
		List<@Nullable HashSet<MelnevoIssueId>> values = getValues(CollectionUtils.map(paths, UniformPath::toString));
		SetMap<UniformPath, MelnevoIssueId> result = new SetMap<>();
		for (int i = 0; i < paths.size(); i++) {
			HashSet<MelnevoIssueId> pathIssues = values.get(i);
			if (pathIssues != null) {
				for (MelnevoIssueId issueId : pathIssues) {
					if (issueIds.contains(issueId)) {
						result.add(paths.get(i), issueId);
					}
				}
			}
		}
		return result;
	}
}
