package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.File;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The directory in which jobs keep their temporary files (e.g. temporary stores). Without a setting, the temporary
 * directory of the system is used.
 */
@Option(id = MelnevoWorkingDirectoryOption.OPTION_ID, name = MelnevoWorkingDirectoryOption.OPTION_NAME,
		type = EOptionType.SERVER, category = EOptionCategory.SERVER)
@IndexValueClass(containedInBackup = true)
public class MelnevoWorkingDirectoryOption implements IOption {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "working-directory";

	/** The name of the option. */
	public static final String OPTION_NAME = "Working Directory";

	/** The working directory; empty for the temporary directory of the system. */
	@JsonProperty("workingDirectory")
	@OptionFieldDescription(name = "Working directory", description = "The directory in which temporary files of "
			+ "analyses are kept. If empty, the temporary directory of the system is used.")
	private String workingDirectory = "";

	/** Returns an error message if the configured directory cannot be created or written. */
	@Override
	public @Nullable String validate() {
		if (StringUtils.isEmpty(workingDirectory)) {
			return null;
		}
		File directory = new File(workingDirectory);
		if (!directory.isDirectory() && !directory.mkdirs() || !directory.canWrite()) {
			return "The working directory " + workingDirectory + " cannot be created or written.";
		}
		return null;
	}

	/** Returns the configured working directory, or the temporary directory of the system if none is set. */
	public static String getWorkingDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		return getWorkingDirectory(serverOptionIndex, FileSystemUtils.getTmpDir().getPath());
	}

	/** Returns the configured working directory, or the temporary directory of the system if none is set. */
	public static String getWorkingDirectory(StorageLayer storageLayer) throws StorageException {
		return getWorkingDirectory(IndexUtils.openServerOptionIndex(storageLayer.openGlobalStorageSystem()));
	}

	/** Returns the configured working directory, or the given default if none is set. */
	public static @Nullable String getWorkingDirectory(StorageLayer storageLayer, @Nullable String defaultDirectory)
			throws StorageException {
		return getWorkingDirectory(IndexUtils.openServerOptionIndex(storageLayer.openGlobalStorageSystem()),
				defaultDirectory);
	}

	/** Returns the configured working directory, or the given default if none is set. */
	private static @Nullable String getWorkingDirectory(ServerOptionIndex serverOptionIndex,
			@Nullable String defaultDirectory) throws StorageException {
		MelnevoWorkingDirectoryOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		if (option == null || StringUtils.isEmpty(option.workingDirectory)) {
			return defaultDirectory;
		}
		return option.workingDirectory;
	}
}
