package com.melnevo.index.issues;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The history of the issues imported by the issue tracker connectors: each version of an issue by the time it was
 * synchronized, so issues and issue queries can be evaluated at any point in time.
 */
@Index(name = IssueHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { MelnevoIssue.class })
public class IssueHistoryIndex extends KeyedObjectIndexBase<MelnevoIssue> implements IIssueHistoryIndex<MelnevoIssue> {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-history";

	/** The describer shared by all instances; it learns the types of the issues' custom fields. */
	private static final IssueDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	@Override
	public void remove(Collection<MelnevoIssueId> ids, long timestamp) throws StorageException {
		removeByIds(CollectionUtils.map(ids, MelnevoIssueId::getInternalId), timestamp);
	}
}
