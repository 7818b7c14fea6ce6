package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The function interface for writing project or project agnostic information
 * out for the debug dumper.
 */
@FunctionalInterface
public interface IDebugDumperFunction {
	/**
	 * Writes project or project-agnostic information about the current index to the
	 * given writer.
	 *
	 * @param indexLayer  the index layer in its current state.
	 * @param projectName the name of the project this is dumped for. May be null if
	 *                    there's no project-specific data.
	 * @param writer      the writer to which the information should be written.
	 */
	void dump(IndexLayer indexLayer, String projectName, PrintWriter writer)
			throws StorageException, IOException;
}
