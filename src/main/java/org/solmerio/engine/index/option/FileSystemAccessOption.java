package org.solmerio.engine.index.option;

import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Option for file system access whitelist. */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 1500)
@Option(id = FileSystemAccessOption.OPTION_NAME, name = FileSystemAccessOption.OPTION_DESCRIPTION, type = com.melnevo.core.option.EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 1500)
public class FileSystemAccessOption implements IOption {

	/**
	 * Key for the {@link FileSystemAccessOption} in the {@link ServerOptionIndex}.
	 */
	public static final String OPTION_NAME = "file-system-access";

	/**
	 * Description for the {@link FileSystemAccessOption} in the
	 * {@link ServerOptionIndex}.
	 */
	public static final String OPTION_DESCRIPTION = "File System Access Whitelist";

	/** Unique ID required by serializable. */
	private static final long serialVersionUID = 1L;

	/**
	 * The list of file paths for which file system access is granted, as a single
	 * string containing one path per line.
	 * 
	 * Use method {@link #getAccessibleFilepaths()} to get a list of paths instead
	 * of this string.
	 */
	@JsonProperty("accessibleFilepaths")
	@MultilineOption
	@OptionFieldDescription(description = "The absolute paths of all directories where file system connectors should be granted recursive read access (one path per line). To avoid potential security problems, this is a required setting for using file system connectors.")
	private String accessibleFilepaths = "";

	/** See {@link #getAccessibleFilepaths()}. */
	private transient List<Path> accessibleFilepathsList = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		List<String> invalidPaths = new ArrayList<>();
		for (Path path : getAccessibleFilepaths()) {
			try {
				// toRealPath throws if the path does not exist or cannot be resolved. Only that
				// failure matters here, and the resolved value is discarded.
				path.toRealPath();
			} catch (IOException e) {
				invalidPaths.add(path.toString());
			}
		}

		// Returning null means the option is valid, and an empty whitelist is valid too.
		if (invalidPaths.isEmpty()) {
			return null;
		}

		return "Some paths could not be accessed. Please check if they really exist and Melnevo has the proper access rights: "
				+ StringUtils.concat(invalidPaths, ", ") + ".";
	}

	/**
	 * Returns a list of all paths on the file system that are whitelisted for
	 * (recursive) file access by Melnevo.
	 */
	public List<Path> getAccessibleFilepaths() {
		// The list is parsed lazily and cached in a transient field, so it is rebuilt after
		// deserialization. It is not reset if accessibleFilepaths changes afterwards.
		if (accessibleFilepathsList == null) {
			accessibleFilepathsList = extractAccessibleFilePathsList(accessibleFilepaths);
		}
		return accessibleFilepathsList;
	}

	/** Converts the multi-line string {@link #accessibleFilepaths} into a list. */
	private static List<Path> extractAccessibleFilePathsList(String accessibilePathsString) {
		// Each line becomes one path. The entries are only normalized here, and isAccessible
		// resolves them to their real form before comparing.
		return StringUtils.splitLinesAsList(accessibilePathsString).stream()
				.map(String::trim).map(pathString -> Paths.get(pathString)).map(Path::normalize)
				.collect(Collectors.toList());
	}

	/**
	 * Check if all necessary properties exist to allow access to the {@code path}.
	 * Does nothing if access is granted, otherwise throws a
	 * {@link ConnectorValidationException} if access is denied.
	 */
	public void validateConnectorAccess(Path path) throws ConnectorValidationException {
		try {
			if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
				// Allows full access in dev mode.
				return;
			}

			// An empty whitelist denies everything and gets its own message instead of a per-path
			// rejection.
			if (getAccessibleFilepaths().isEmpty()) {
				throw new ConnectorValidationException(
						"No paths on the file system are whitelisted for access"
								+ " (under 'File System Access Whitelist' in the Melnevo global server settings)."
								+ " Please contact your Melnevo instance administrator.");
			}

			if (!isAccessible(path)) {
				throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
			}
		} catch (IOException e) {
			throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
		}
	}

	/**
	 * Validate if the current option setting is compatible to the access of given
	 * path. Throws {@link RepositoryException} on validation errors.
	 */
	public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
		if (!isAccessible(path)) {
			throw new RepositoryException(createInvalidAccessErrorMessage(path));
		}
	}

	private static String createInvalidAccessErrorMessage(Path path) {
		return "The path '" + path.normalize()
				+ "' is not whitelisted for file system access"
				+ " (under 'File System Access Whitelist' in the Melnevo global server settings)."
				+ " Please contact your Melnevo instance administrator. ";
	}

	/**
	 * Returns whether the given file {@code path} conforms to the server options
	 * currently set.
	 *
	 * @throws IOException if checking for whitelisted paths failed
	 */
	private boolean isAccessible(Path path) throws IOException {
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			// Always grants access in dev mode.
			return true;
		}

		// The path is resolved to its real form, with symlinks and ".." removed, before the prefix
		// test. This stops it from escaping a whitelisted directory. startsWith compares whole
		// path elements, so "/data2" does not match "/data".
		Path pathToCheck = path.toRealPath().normalize();
		for (Path accessiblePath : getAccessibleFilepaths()) {
			try {
				if (pathToCheck.startsWith(accessiblePath.toRealPath())) {
					return true;
				}
			} catch (IOException e) {
				// An entry that cannot be resolved grants no access.
			}
		}
		return false;
	}

	/**
	 * Returns the current option setup.
	 */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		// If no option is stored, a default instance with an empty whitelist is returned, which
		// denies all access outside dev mode.
		return Optional
				.ofNullable(ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
								FileSystemAccessOption.class, serverOptionIndex))
				.orElse(new FileSystemAccessOption());
	}
}
