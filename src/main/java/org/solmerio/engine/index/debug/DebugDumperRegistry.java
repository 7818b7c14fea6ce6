package org.solmerio.engine.index.debug;

import com.melnevo.core.debug.EDebugDumpEvent;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Lets components write their own debug dumps for an event of a project, with the settings of the
 * {@link DebugDumper} (which events and projects are dumped, and where).
 */
public final class DebugDumperRegistry {

	/** Not instantiated. */
	private DebugDumperRegistry() {
		throw new AssertionError();
	}

	/** Whether dumps are enabled for the given event and project. */
	public static boolean isEnabled(EDebugDumpEvent event, ProjectInfo project) {
		return DebugDumper.isEnabled(event, project.getProjectAliasOrId());
	}

	/** Has the given writer write its dump into the dump directory, if dumps are enabled for the event and project. */
	public static void writeDump(EDebugDumpEvent event, ProjectInfo project, IDumpWriter writer)
			throws IOException, JsonSerializationException {
		if (isEnabled(event, project)) {
			writer.writeDump(DebugDumper.getDumpDirectory());
		}
	}

	/** Writes a dump into a directory. */
	@FunctionalInterface
	public interface IDumpWriter {

		/** Writes the dump into the given directory (which exists or may be created). */
		void writeDump(File directory) throws IOException, JsonSerializationException;
	}
}
