package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index that is responsible for storing and retrieving repository changes, with a dynamic instance name.
 */
@Index(name = "repository-changes-placeholder", options = EStorageOption.COMMIT_ISOLATED)
public class RepositoryChangeIndex extends RepositoryChangeIndexBase implements IProjectIndexWithDynamicName {

	/** Index name. */
	public static final String INDEX_NAME = "single-repositorychanges";

	/** Name of external analysis "repository". */
	public static final String EXTERNAL_ANALYSIS_REPOSITORY_IDENTIFIER = "external analysis";

	/** Instance name of the index */
	private String indexInstanceName;

	/** Constructor */
	public RepositoryChangeIndex(IStore store) {
		super(store);
	}

	/** Returns the name of the index of the connector with the given identifier. */
	public static String getIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, INDEX_NAME);
	}

	/**
	 * Returns the instance name from setName. It is null until setName has been called.
	 */
	public String getName() {
		return indexInstanceName;
	}

	/**
	 * The annotation only carries the placeholder, so this instance name is what tells
	 * dynamic instances apart.
	 */
	public void setName(String indexInstanceName) {
		this.indexInstanceName = indexInstanceName;
	}
}
