package org.solmerio.engine.index.debug;

import com.melnevo.core.debug.EDebugDumpEvent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Allows dumping debug information to disk after various phases of execution
 * (e.g. during initialization) to help gain more insights into problems whose
 * root cause can only occur with a complex combination of various aspects.
 */
public class DebugDumper {

	/**
	 * The settings below are read once when the class loads, so later changes to system properties
	 * have no effect.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The prefix for the configuration properties. */
	private static final String PREFIX = "com.melnevo.debug-dump.";

	/** Whether dumping is enabled at all. */
	private static final boolean ENABLED = Boolean.valueOf(System.getProperty(PREFIX + "enabled"));

	/** Where the debug-dumps should be stored. */
	private static final String PATH = System.getProperty(PREFIX + "path");

	/**
	 * Patterns that are used to filter project names for which dumps should be
	 * created. This can be used to only create dumps for the sample project that
	 * should be investigated.
	 */
	private static final Pattern PROJECTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "projects", ".*"));

	/**
	 * Patterns that are used to filter events for which dumps should be created.
	 * This can be used to only create dumps after the specific event that should be
	 * investigated.
	 */
	private static final Pattern EVENTS_PATTERN = Pattern.compile(System.getProperty(PREFIX + "event", ".*"));

	/**
	 * The debug dumpers that are executed for every event. They are executed in the
	 * order in which they were registered.
	 */
	private static final List<IDebugDumper> REGISTERED_DUMPERS = new ArrayList<>();

	/** Registers the given debug dumper. */
	public static void register(IDebugDumper dumper) {
		REGISTERED_DUMPERS.add(dumper);
	}

	/**
	 * Signals that the given event has occurred. This dumps information from both
	 * the registered dumpers as well as the additional ones for the given event.
	 *
	 * @param event             the event that the additional dumpers relate to.
	 * @param projectName       the name of the project for which the data should be
	 *                          dumped. This is needed in order to determine dumping
	 *                          paths for project data. May be null if this is not a
	 *                          project specific event.
	 * @param indexLayer        the index in its current state.
	 * @param additionalDumpers any number of additional dumpers for specific events.
	 */
	public static void signalEvent(EDebugDumpEvent event, String projectName, IndexLayer indexLayer,
			IDebugDumper... additionalDumpers) {
		// Checked first so that, when disabled, no directory is created and no dumper runs.
		if (!isEnabled(event, projectName)) {
			return;
		}

		// The millisecond prefix keeps directories of separate events apart, but two events of the
		// same kind within the same millisecond share one directory.
		File directory = new File(PATH, System.currentTimeMillis() + "-" + event.name().toLowerCase());
		try {
			FileSystemUtils.ensureDirectoryExists(directory);
			dump(REGISTERED_DUMPERS, projectName, indexLayer, directory);
			// Registered dumpers run before the event-specific ones, and both write into the same
			// directory.
			dump(Arrays.asList(additionalDumpers), projectName, indexLayer, directory);
		} catch (IOException e) {
			// An I/O failure stops the remaining dumpers for this event, but is only logged and
			// never propagated to the caller.
			LOGGER.error("Failed to debug dump information: " + e.getMessage(), e);
		}
	}

	/** Executes the given list of dumpers. */
	private static void dump(List<IDebugDumper> dumpers, String projectName, IndexLayer indexLayer, File directory)
			throws IOException {
		for (IDebugDumper dumper : dumpers) {
			String name = dumper.getName() + ".txt";
			if (dumper.isProjectSpecific()) {
				// Project-specific dumpers are skipped for events without a project.
				if (projectName == null) {
					// This dumper can only be executed when a project name is available so skip
					// this for events without a project name.
					continue;
				}

				// The project prefix keeps dumps of different projects apart; a repeated name in
				// one event overwrites the earlier file.
				name = projectName + "-" + name;
			}
			try (PrintWriter writer = new PrintWriter(new File(directory, name))) {
				try {
					dumper.dump(indexLayer, projectName, writer);
				} catch (StorageException e) {
					writer.println("Failed to complete dump due to exception: " + e.getMessage());
					e.printStackTrace(writer);
				}
			}
		}
	}

	/** Returns the directory the debug dumps are stored in. */
	/* package */ static File getDumpDirectory() {
		return new File(PATH);
	}

	/** Determines whether dumping is enabled for the given project and event. */
	/* package */ static boolean isEnabled(EDebugDumpEvent event, String projectName) {
		if (!ENABLED || PATH == null) {
			return false;
		}

		// A null project name passes the project filter, so project-agnostic events are only
		// filtered by event.
		if (projectName != null && !PROJECTS_PATTERN.matcher(projectName).matches()) {
			return false;
		}

		// The pattern must match the full enum constant name, not the lower-cased directory
		// suffix.
		if (!EVENTS_PATTERN.matcher(event.name()).matches()) {
			return false;
		}

		return true;
	}
}
