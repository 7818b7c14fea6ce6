package com.melnevo.service.admin.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Pattern;

import com.melnevo.commons.MelnevoInstallationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to provide access to config files in the Melnevo installation.
 */
@ASolmeRioService(id = "config-files/", scopes = ESolmeRioServiceScope.GLOBAL)
public class ConfigFileAccessService extends StringListServiceBase {

	/** Files with explicitly allowed names. */
	private static final String[] EXPLICIT_FILES = { "melnevo.license" };

	/** Pattern a file name has to match for access to be allowed. */
	private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z._-]+");

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws PreconditionFailedException {
		// The explicitly allowed names are listed even when no such file exists yet, so they can
		// be created through an update.
		Set<String> result = CollectionUtils.asHashSet(EXPLICIT_FILES);

		Path configDir = MelnevoInstallationUtils.getConfigDir();
		if (!Files.isDirectory(configDir)) {
			throw new PreconditionFailedException(
					"Could find or read directory " + configDir.toAbsolutePath());
		}

		// Only regular files are listed; subdirectories are skipped. A null result means the
		// directory could not be read.
		File[] files = configDir.toFile().listFiles(new FileOnlyFilter());
		if (files == null) {
			throw new PreconditionFailedException(
					"No files found in directory " + configDir.toAbsolutePath());
		}
		for (File file : files) {
			result.add(file.getName());
		}
		// Sorting gives a stable alphabetical order, and the set removes a duplicate when an
		// explicit name also exists on disk.
		return CollectionUtils.toArray(CollectionUtils.sort(result), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElement(String filename) throws StorageException {
		File file = determineAndCheckFile(filename);
		// An unreadable or not yet existing file yields empty content rather than an error.
		if (!file.canRead()) {
			return "";
		}
		try {
			// Line breaks are normalized to "\n" so clients see the same content regardless of
			// platform.
			return StringUtils.replaceLineBreaks(FileSystemUtils.readFileUTF8(file), "\n");
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws StorageException {
		throw new StorageException("Listing files not supported.");
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName) throws StorageException {
		throw new StorageException("Deleting config files not supported.");
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(String filename, String content) throws StorageException {
		try {
			// Content is written with the platform's line separators, the reverse of the
			// normalization done on read.
			FileSystemUtils.writeFileUTF8(determineAndCheckFile(filename),
					StringUtils.normalizeLineSeparatorsPlatformSpecific(content));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Determine file and check that it may be read/written by this service. Throws
	 * an exception if the name does not match the plain name pattern.
	 */
	private static File determineAndCheckFile(String filename) throws StorageException {
		// The pattern admits no path separators, so a name cannot leave the config directory
		// through "/" or "\".
		if (!PLAIN_NAME_PATTERN.matcher(filename).matches()) {
			throw new StorageException("Invalid file name: " + filename);
		}
		// A file that does not exist yet is created in the config directory on update.
		return MelnevoInstallationUtils.locateConfigFile(filename)
				.orElseGet(() -> MelnevoInstallationUtils.getConfigDir().resolve(filename).toFile());
	}
}
