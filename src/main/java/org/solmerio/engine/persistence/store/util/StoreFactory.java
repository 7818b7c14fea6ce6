package org.solmerio.engine.persistence.store.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;

/** Creates temporary stores, e.g. for intermediate results of migrations. The stores are kept in memory. */
public class StoreFactory implements IFactory<IStore, StorageException> {

	@Override
	public IStore create() {
		return new InMemoryStore();
	}

	/** Creates a new empty directory with the given name prefix in the working directory. */
	public static File createTemporaryStorageDirectory(String workingDirectory, String prefix) throws IOException {
		File parent = new File(workingDirectory);
		Files.createDirectories(parent.toPath());
		return Files.createTempDirectory(parent.toPath(), prefix).toFile();
	}

	/**
	 * Runs the action with a factory for temporary stores that belong to the given temporary directory, and deletes
	 * the directory afterwards.
	 */
	public static void runWithTemporaryOnDiskStoreFactory(ConsumerWithException<StoreFactory, StorageException> action,
			File directory) throws StorageException {
		try {
			action.accept(new StoreFactory());
		} finally {
			try {
				FileSystemUtils.deleteRecursively(directory);
			} catch (IOException e) {
				LogManager.getLogger().warn("Could not delete temporary storage directory " + directory, e);
			}
		}
	}
}
