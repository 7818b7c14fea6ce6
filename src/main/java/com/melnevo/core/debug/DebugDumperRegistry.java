package com.melnevo.core.debug;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

/**
 * Writes debug dumps after events (e.g. rollbacks) to help analyze problems that arise from a complex combination of
 * circumstances. Whether and where dumps are written is controlled by the {@link DebugDumpOption}. Each event gets a
 * directory {@code <timestamp>-<event>} (with the rollback id, if any) in the option's path.
 */
public final class DebugDumperRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final DebugDumperRegistry INSTANCE = new DebugDumperRegistry();

	/** The dumpers that run on every event, in the order of their registration. */
	private final List<DebugDumperBase> registeredDumpers = new CopyOnWriteArrayList<>();

	private DebugDumperRegistry() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static DebugDumperRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a dumper that runs on every event. */
	public void register(DebugDumperBase dumper) {
		registeredDumpers.add(dumper);
	}

	/**
	 * Signals the given event of the given project (null for none): if dumps are enabled for it, the registered and
	 * the given dumpers write their information.
	 */
	public void signalEvent(EDebugDumpEvent event, @Nullable ProjectInfo projectInfo, IndexLayer indexLayer,
			@Nullable UUID rollbackId, DebugDumperBase... additionalDumpers) {
		try {
			DebugDumpOption option = loadOption(indexLayer.openGlobalIndex(ServerOptionIndex.class));
			if (!isEnabled(event, projectInfo, option)) {
				return;
			}
			List<DebugDumperBase> dumpers = new ArrayList<>(registeredDumpers);
			dumpers.addAll(List.of(additionalDumpers));
			String suffix = rollbackId == null ? "" : "-" + rollbackId;
			File directory = new File(option.path,
					System.currentTimeMillis() + "-" + event.name().toLowerCase() + suffix);
			FileSystemUtils.ensureDirectoryExists(directory);
			for (DebugDumperBase dumper : dumpers) {
				dump(dumper, projectInfo, indexLayer, directory);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Failed to write debug dump for " + event + ": " + e.getMessage(), e);
		}
	}

	private static void dump(DebugDumperBase dumper, @Nullable ProjectInfo projectInfo, IndexLayer indexLayer,
			File directory) throws IOException {
		String fileName = dumper.getName() + ".txt";
		if (dumper.isProjectSpecific()) {
			if (projectInfo == null) {
				return;
			}
			fileName = projectInfo.getInternalId() + "-" + fileName;
		}
		try (PrintWriter writer = new PrintWriter(new File(directory, fileName))) {
			try {
				dumper.dump(indexLayer, projectInfo == null ? null : projectInfo.getInternalId(), writer);
			} catch (StorageException | IOException e) {
				writer.println("Failed to complete dump due to exception: " + e.getMessage());
				e.printStackTrace(writer);
			}
		}
	}

	/** Returns the stored debug dump option (with defaults if none is stored). */
	public static DebugDumpOption loadOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(DebugDumpOption.OPTION_ID, DebugDumpOption.class,
				serverOptionIndex);
	}

	/** Returns whether dumps are to be written for the given event of the given project (null for none). */
	public static boolean isEnabled(EDebugDumpEvent event, @Nullable ProjectInfo projectInfo, DebugDumpOption option) {
		if (!option.enabled || option.path.isBlank()) {
			return false;
		}
		try {
			if (projectInfo != null && !Pattern.compile(option.projectsPattern)
					.matcher(projectInfo.getPrimaryPublicId().toString()).matches()) {
				return false;
			}
			return Pattern.compile(option.eventsPattern).matcher(event.name()).matches();
		} catch (PatternSyntaxException e) {
			LOGGER.error("Invalid pattern in the debug dump option: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Lets the given writer write a dump of the given event into the dump directory, if dumps are enabled for the
	 * event and project.
	 */
	public static void writeDump(EDebugDumpEvent event, @Nullable ProjectInfo projectInfo, DebugDumpOption option,
			IDumpWriter writer) throws Exception {
		if (!isEnabled(event, projectInfo, option)) {
			return;
		}
		File directory = new File(option.path);
		FileSystemUtils.ensureDirectoryExists(directory);
		writer.writeDump(directory);
	}

	/** Writes a dump into (a new directory below) the given directory. */
	@FunctionalInterface
	public interface IDumpWriter {

		/** Writes the dump. */
		void writeDump(File parentDirectory) throws Exception;
	}
}
