/*
 * Keeps the directory where repositories are cloned as a server option. validate rejects relative
 * paths but lets an empty value pass. getRepositoryCloneDirectory reads the stored option through
 * ServerOptionRegistry and turns an empty value into a StorageException, so callers get either a
 * Path or an error.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The directory in which repositories are cloned. */
@Option(id = RepositoryCloneOption.OPTION_ID, name = "Repository clone directory", type = EOptionType.SERVER, category = EOptionCategory.GIT)
public class RepositoryCloneOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "git.clone.directory";

	/** The clone directory. */
	@JsonProperty("cloneDirectory")
	@OptionFieldDescription(name = "Clone directory", description = "The absolute path of the directory in which repositories are cloned")
	public String cloneDirectory = "";

	/**
	 * Returns an error message for an unusable value, or null when the value is accepted.
	 */
	@Override
	public @Nullable String validate() {
		// Empty passes so the option can stay unset; a relative value such as "clones" is
		// rejected.
		if (!StringUtils.isEmpty(cloneDirectory) && !Paths.get(cloneDirectory).isAbsolute()) {
			return "The clone directory must be an absolute path: " + cloneDirectory;
		}
		return null;
	}

	/**
	 * Returns the configured clone directory.
	 *
	 * @throws StorageException if no clone directory is configured.
	 */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		String directory = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID, RepositoryCloneOption.class,
				serverOptionIndex).cloneDirectory;
		// An option that was never stored comes back with the default empty string, so an unset
		// directory fails here rather than becoming an empty relative Path.
		if (StringUtils.isEmpty(directory)) {
			throw new StorageException("No repository clone directory is configured (option " + OPTION_ID + ").");
		}
		return Paths.get(directory);
	}
}
