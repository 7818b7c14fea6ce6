package com.melnevo.index.fileloaders;

import com.melnevo.core.config.InstanceConfiguration;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Loads a file given on the command line at startup into the storage. Implementations are registered for a file
 * extension with the {@link FileLoader} annotation and need a constructor without parameters.
 */
public interface IFileLoader {

	/** Loads the given file and returns a message describing the result. */
	String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException;
}
