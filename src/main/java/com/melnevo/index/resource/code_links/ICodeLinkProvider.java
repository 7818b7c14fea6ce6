package com.melnevo.index.resource.code_links;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Adds links to the code of a file shown in the UI, e.g. from a method call to the method's declaration. Providers
 * are created anew for each file.
 */
public interface ICodeLinkProvider {

	/** Registers the links for the tokens of the element. */
	void registerLinks(FormattedTokenElementInfo elementInfo, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccessOption) throws StorageException;
}
