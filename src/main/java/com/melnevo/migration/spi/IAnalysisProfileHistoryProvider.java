package com.melnevo.migration.spi;

import com.melnevo.core.spi.IMelnevoService;

import java.util.List;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Gives analysis profile migrations access to the stored versions of a profile. */
public interface IAnalysisProfileHistoryProvider extends IMelnevoService {

	/** Returns the JSON of all stored versions of the analysis profile of the given name, oldest first. */
	List<String> getProfileJsonHistory(GlobalStorageSystem globalStorageSystem, String profileName)
			throws StorageException;
}
