package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import java.util.HashSet;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Per issue, the uniform paths of the files affected by its commits, from which the unmanaged key
 * {@value IssueDescriber#AFFECTED_FILES_KEY} (their number) is derived.
 */
@Index(name = IssueUnmanagedKeysHistoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class IssueUnmanagedKeysHistoryIndex extends WorkItemUnmanagedKeysHistoryIndex<MelnevoIssue, HashSet<String>> {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-unmanaged-keys-history";

	private static final IssueDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/** Constructor. */
	public IssueUnmanagedKeysHistoryIndex(IStore store) {
		super(store);
	}

	@Override
	protected IKeyedObjectDescriber<MelnevoIssue> getDescriber() {
		return DESCRIBER;
	}

	@Override
	protected Map<String, String> toValues(HashSet<String> affectedFiles) {
		return Map.of(IssueDescriber.AFFECTED_FILES_KEY, String.valueOf(affectedFiles.size()));
	}

	/** Adds the files to the affected files of each of the issues (by internal ID). */
	public void addAffectedFiles(Iterable<String> issueIds, HashSet<String> uniformPaths) throws StorageException {
		PairList<String, HashSet<String>> entries = new PairList<>();
		issueIds.forEach(id -> entries.add(id, uniformPaths));
		setOrMergeValues(entries, (existing, added) -> {
			HashSet<String> merged = new HashSet<>(existing);
			merged.addAll(added);
			return merged;
		});
	}
}
