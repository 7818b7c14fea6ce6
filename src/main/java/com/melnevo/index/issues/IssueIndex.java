package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The current state of the issues imported by the issue tracker connectors of a project.
 */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK }, valueClasses = { MelnevoIssue.class })
public class IssueIndex extends IssueIndexBase<MelnevoIssue> {

	/** The name of the index. */
	public static final String INDEX_NAME = "issues";

	/** Constructor. */
	public IssueIndex(IStore store) {
		super(store);
	}
}
