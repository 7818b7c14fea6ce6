/*
 * Template for loaders that read their file whole as bytes: loadFile reads the file and hands the
 * bytes to the subclass's createConfiguration. The storage, migration and project configuration
 * failures that method may throw become an IOException; otherwise a success message naming the
 * file is returned.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public abstract class BinaryConfigurationLoaderBase implements IFileLoader {

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		try {
			byte[] fileContent = FileSystemUtils.readFileBinary(file);
			createConfiguration(indexLayer, fileContent);
		} catch (StorageException | MigrationException | ProjectConfigurationException e) {
			// The original exception is kept as the cause, so callers that only handle IOException
			// can still reach the underlying storage or migration error.
			throw new IOException("Failed loading configuration:" + e.getMessage(), e);
		}

		return "Successfully loaded: " + file;
	}

	protected abstract void createConfiguration(IndexLayer indexLayer, byte[] fileContent)
			throws StorageException, MigrationException, ProjectConfigurationException;
}
