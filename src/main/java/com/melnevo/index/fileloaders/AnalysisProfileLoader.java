/*
 * Turns the raw bytes of a tsanalysisprofile file into an analysis profile stored in the global
 * analysis profile index, relying on the base loader to read the file and report errors.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileUtils;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Loads analysis profile files.
 */
@FileLoader(extension = AnalysisProfileLoader.EXTENSION)
public class AnalysisProfileLoader extends BinaryConfigurationLoaderBase {

	public static final String EXTENSION = "tsanalysisprofile";

	@Override
	protected void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException, InvalidAnalysisProfileException {
		// The index and the storage system both come from the given index layer; any creation
		// failure reaches the base loader, which rethrows it as an IOException.
		AnalysisProfileIndex analysisProfileIndex = indexLayer.openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfileUtils.createAnalysisProfile(fileContent, analysisProfileIndex,
				indexLayer.openGlobalStorageSystem());
	}
}
