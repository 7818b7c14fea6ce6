package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Per requirements management connector, the changes of its spec items as repository changes (one per changed spec
 * item and commit of the connector's branch); its delta drives the steps that update the analyzed content.
 */
@Index(name = SpecItemChangesIndex.PLACEHOLDER, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = { RepositoryChangeEntry.class })
public class SpecItemChangesIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** The placeholder replaced by the connector's index name. */
	public static final String PLACEHOLDER = "single-specitem-changes-placeholder";

	/** Constructor. */
	public SpecItemChangesIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index for the connector with the given identifier. */
	public static String getIndexNameForConnector(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}
}
