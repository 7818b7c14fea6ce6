/*
 * Declares the compressed, commit-isolated "issue-history" index, which stores issues as keyed
 * objects by handing storage to KeyedObjectIndexBase together with an IssueDescriber.
 */
package org.solmerio.engine.index.issue;

import java.util.Map;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index for the history of issues.
 */
@Index(name = IssueHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class IssueHistoryIndex extends KeyedObjectIndexBase<MelnevoIssue> implements IProjectIndex {

	/** Name of the issue history index */
	public static final String INDEX_NAME = "issue-history";
	// One describer is shared by every instance; its accessor map is only written in its
	// constructor.
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	// The per-branch offsets are not consulted, so entries already stored stay unchanged.
	public void performRollback(Map<String, Long> offsetPerBranch) {
		// Intentionally left empty
	}
}
