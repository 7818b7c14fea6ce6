package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;

/** The indexes that all artifact store connectors access, injected into their steps. */
public class ArtifactStoreRepositoryConnectorBaseParameters {

	/** The archive paths that were migrated to another storage backend. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private MigratedArchivePathsIndex migratedArchivePathsIndex;

	/** Returns the archive paths that were migrated to another storage backend. */
	public MigratedArchivePathsIndex getMigratedArchivePathsIndex() {
		return migratedArchivePathsIndex;
	}
}
