package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import org.solmerio.engine.index.shared.RepositoryException;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.Nullable;

/**
 * Ensures synchronized access to a file system. Thereby, processes can use base path names
 * from the file system for a long time, without the risk of the directories being deleted
 * or files being written during processing.
 */
public class FileSystemSynchronizer {

	/** Used to ensure serialized access inside the same JVM. */
	private static final Map<Path, Object> IN_MEMORY_LOCKS = new ConcurrentHashMap<>();

	private final Path basePath;

	/**
	 * One monitor per base path, shared by every synchronizer instance in this JVM;
	 * computeIfAbsent guarantees two threads asking for the same path get the same object. Entries
	 * are never removed, so the map grows with the number of distinct base paths.
	 */
	private static Object getLockForBasePath(Path basePath) {
		return IN_MEMORY_LOCKS.computeIfAbsent(basePath, path -> new Object());
	}

	public FileSystemSynchronizer(Path basePath) {
		this.basePath = basePath;
	}

	/**
	 * Synchronously retrieves a value based on a reference on the {@link PathMapping} in the basePath.
	 *
	 * @throws RepositoryException If locking or the default serialization fails.
	 */
	public <T> T computeSynchronized(FunctionWithException<PathMapping, T, RepositoryException> reader)
			throws RepositoryException {
		// The JVM monitor is taken before the file lock because a FileLock is held per JVM: a
		// second thread of the same process trying to lock the same file would fail with
		// OverlappingFileLockException instead of waiting.
		synchronized (getLockForBasePath(basePath)) {
			try (FileSystemLock lock = new FileSystemLock(basePath)) {
				// The mapping is read only after both locks are held, so the reader never sees a
				// file another process is halfway through writing.
				return reader.apply(new PathMapper(basePath).getPathMapping());
			}
		}
	}

	/**
	 * Synchronously uses a base path writer to modify files inside the base path and provides a reference on the
	 * serialization layer to write the files also to a serialized format.
	 *
	 * @throws RepositoryException If the locking, file system writing, or the default serialization fails.
	 */
	public void writeSynchronized(BiConsumerWithException<PathMapping, PathMapping.Writer, RepositoryException> consumer) throws RepositoryException {
		synchronized (getLockForBasePath(basePath)) {
			try (FileSystemLock lock = new FileSystemLock(basePath)) {
				PathMapper pathMapper = new PathMapper(basePath);
				// getPathMapping returns the same instance both times, so the writer mutates
				// exactly the object that is serialized below.
				consumer.accept(pathMapper.getPathMapping(), pathMapper.getPathMapping().getWriteAccess());
				// Written while still holding both locks; if the consumer throws, nothing is
				// written and the file keeps its previous content.
				pathMapper.writePathMapping();
			}
		}
	}

	/**
	 * Synchronously uses a base path writer consumer that can deal with artifacts inside the base path.
	 *
	 * @throws RepositoryException If the locking fails.
	 */
	public void doSynchronized(ConsumerWithException<PathMapping, RepositoryException> consumer) throws RepositoryException {
		synchronized (getLockForBasePath(basePath)) {
			try (FileSystemLock lock = new FileSystemLock(basePath)) {
				consumer.accept(new PathMapper(basePath).getPathMapping());
			}
		}
	}

	/**
	 * Cross-process lock on a marker file inside the base path. It guards only code that takes
	 * this lock; other writers to the base path are not blocked.
	 */
	private static class FileSystemLock implements AutoCloseable {

		private static final String PATH_MAPPING_LOCK_FILE_NAME = "path-mapping.lock";

		private final @Nullable FileChannel lockChannel;
		private final @Nullable FileLock fileLock;
		private final Path basePath;

		public FileSystemLock(Path basePath) throws RepositoryException {
			this.basePath = basePath;
			var lockFile = getLockFilePath(this.basePath);
			try {
				ensureLockFileExists(lockFile);
				lockChannel = FileChannel.open(lockFile, StandardOpenOption.WRITE);
				// Blocks until no other process holds the lock on this file.
				try {
					fileLock = lockChannel.lock();
				} catch (IOException e) {
					try {
						lockChannel.close();
					} catch (IOException closeException) {
						e.addSuppressed(closeException);
					}
					throw e;
				}
			} catch (IOException e) {
				// A failure after the channel opened closes that channel above, since close is
				// never reached for an instance that was not constructed.
				throw new RepositoryException("Failed to lock base path '%s'.".formatted(basePath) , e);
			}
		}

		private static void ensureLockFileExists(Path lockFile) throws IOException {
			if (!Files.exists(lockFile)) {
				FileSystemUtils.ensureParentDirectoryExists(lockFile);
				try {
					Files.createFile(lockFile);
				} catch (FileAlreadyExistsException ignored) {
					// If other processes started faster to create the file and it has been created between the existence check and
					// the creation, we do not have to create the file anymore, we can skip this step.
				}
			}
		}

		private static Path getLockFilePath(Path basePath) {
			return basePath.resolve(PATH_MAPPING_LOCK_FILE_NAME);
		}

		@Override
		public void close() throws RepositoryException {
			try {
				if (fileLock != null) {
					fileLock.close();
				}
				if (lockChannel != null) {
					lockChannel.close();
				}
			} catch (IOException e) {
				throw new RepositoryException("Failed to release lock on base path '%s'.".formatted(basePath), e);
			}
		}
	}
}
