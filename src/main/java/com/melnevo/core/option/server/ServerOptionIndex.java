/*
 * Holds the server-wide options in a global index named "server-options", kept with backup and
 * compression but without the no-rollback flag. ServerOptionRegistry reads it under the "server"
 * category.
 */
package com.melnevo.core.option.server;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the server options (see {@link ServerOptionRegistry}). */
@Index(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		// The store goes straight to OptionIndexBase; no state is added here.
		super(store);
	}
}
