package com.melnevo.index.check;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;

/**
 * Completes the descriptions of the registered checks that have none (see {@link CheckRegistry}) from Markdown files:
 * those of the custom checks from {@code <name>.md} in the custom checks directory, those of the other checks
 * through a reader of the {@code check-descriptions} resources by check id.
 */
public final class ChecksDescriptionsLoader {

	private static final Logger LOGGER = LogManager.getLogger();

	private ChecksDescriptionsLoader() {
		// utility class
	}

	/**
	 * Sets the descriptions of the registered checks without one.
	 *
	 * @param markdownReader
	 *            returns the Markdown description of the check with the given id, if there is one.
	 * @param indexLayer
	 *            the started storage; the descriptions are kept in the check registry, not in the storage.
	 * @param customChecksDirectory
	 *            the directory of the custom check jars, or null if there is none.
	 */
	public static void loadCheckDescriptions(Function<String, Optional<String>> markdownReader,
			IndexLayer indexLayer, @Nullable File customChecksDirectory) {
		CheckRegistry registry = CheckRegistry.getInstance();
		List<CheckInfo> customChecks = registry.getCustomChecksPerLocation().getValues();
		for (CheckInfo checkInfo : registry.getChecksInfos()) {
			if (!StringUtils.isEmpty(checkInfo.getDescription())) {
				continue;
			}
			Optional<String> description;
			if (customChecks.contains(checkInfo)) {
				description = readCustomCheckDescription(customChecksDirectory, checkInfo);
			} else {
				description = markdownReader.apply(checkInfo.getId());
			}
			description.ifPresent(checkInfo::setDescription);
		}
	}

	/** Reads the description of the custom check from the Markdown file named after it, if there is one. */
	private static Optional<String> readCustomCheckDescription(@Nullable File customChecksDirectory,
			CheckInfo checkInfo) {
		if (customChecksDirectory == null) {
			return Optional.empty();
		}
		File file = new File(customChecksDirectory, FileSystemUtils.toValidFileName(checkInfo.getReadableName()) + ".md");
		if (!file.isFile()) {
			return Optional.empty();
		}
		try {
			return Optional.of(FileSystemUtils.readFileUTF8(file).trim());
		} catch (IOException e) {
			LOGGER.warn("Could not read description of check {} from {}", checkInfo.getId(), file, e);
			return Optional.empty();
		}
	}
}
