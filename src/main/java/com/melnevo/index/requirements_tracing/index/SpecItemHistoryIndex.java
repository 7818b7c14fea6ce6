package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.util.Collection;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The history of the spec items imported by the requirements management connectors: each version of a spec item by
 * the time of the change, so spec items and spec item queries can be evaluated at any point in time.
 */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { SpecItem.class })
public class SpecItemHistoryIndex extends KeyedObjectIndexBase<SpecItem> implements IIssueHistoryIndex<SpecItem> {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-history";

	/** The describer shared by all instances; it learns link roles and field types of the described items. */
	public static final SpecItemDescriber DESCRIBER = new SpecItemDescriber();

	/** Constructor. */
	public SpecItemHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	@Override
	public void remove(Collection<MelnevoIssueId> ids, long timestamp) throws StorageException {
		removeByIds(CollectionUtils.map(ids, MelnevoIssueId::getInternalId), timestamp);
	}
}
