/*
 * Lists the files below the configured input directory that the server's file system access option
 * permits, as paths relative to that directory. fetchFiles reads the directory from the connector
 * configuration and walks it recursively. It then filters each file through the access check.
 * Reading the option turns storage failures into repository exceptions.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.NonNull;

/**
 * Retrieves the current list of files on the filesystem.
 */
public class FileSystemFilesRetriever implements IFilesRetriever {

	private final @NonNull ServerOptionIndex serverOptionIndex;

	private final @NonNull ConnectorConfiguration connectorConfiguration;

	public FileSystemFilesRetriever(@NonNull ServerOptionIndex serverOptionIndex,
			@NonNull ConnectorConfiguration connectorConfiguration) {
		this.serverOptionIndex = serverOptionIndex;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException {
		Optional<String> inputDirectory = getInputDirectory(connectorConfiguration);
		// With no input directory configured, an empty list is returned instead of an error.
		if (inputDirectory.isEmpty()) {
			return new ArrayList<>();
		}
		File baseDirectory = new File(inputDirectory.get());

		// The filter keeps only entries that are regular files.
		List<File> systemFiles = FileSystemUtils.listFilesRecursively(baseDirectory, File::isFile);
		return getAccessibleFilePaths(systemFiles, readFileSystemAccessOption(), baseDirectory);
	}

	private FileSystemAccessOption readFileSystemAccessOption() throws RepositoryException {
		try {
			return FileSystemAccessOption.getOption(serverOptionIndex);
		} catch (StorageException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/** Returns the input directory of the Filesystem connector, if available. */
	protected Optional<String> getInputDirectory(ConnectorConfiguration connectorConfiguration)
			throws RepositoryException {
		// The option is looked up by its label text, and a null value becomes an empty Optional.
		return Optional.ofNullable(connectorConfiguration.getOptionValue("Input directory"));
	}

	private static List<String> getAccessibleFilePaths(List<File> systemFiles,
			FileSystemAccessOption filesystemAccessOption, File baseDirectory) {
		List<String> filePaths = new ArrayList<>();
		for (File file : systemFiles) {
			// The relative name comes from the same helper the connection uses, which resolves
			// symbolic links where it can.
			String filename = FileSystemRepositoryConnection.getRelativePath(file, baseDirectory);
			// Resolving the relative name back against the base directory gives the path that the
			// access option checks.
			Path filePath = baseDirectory.toPath().resolve(filename);
			try {
				filesystemAccessOption.validateRepositoryAccess(filePath);
			} catch (RepositoryException | IOException e) {
				// A file that fails the access check, or cannot be checked because of an I/O
				// error, is skipped without being reported.
				continue;
			}
			// Relative paths with normalized separators are returned, not absolute paths.
			filePaths.add(filename);
		}
		return filePaths;
	}

}
