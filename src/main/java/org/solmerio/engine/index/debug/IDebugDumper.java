package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The interface for classes that are able to dump information about the index
 * to a writer. Implementing classes must be registered with
 * {@link DebugDumper#register(IDebugDumper)} to take an effect.
 * <p>
 * Each debug dumper writes its information either into a file named by
 * {@link #getName()} if {@link #isProjectSpecific()} returns false or
 * <code>projectName-[getName].txt</code>, if it returns true.
 * <p>
 * If you mark your debugger dumper as project specific, it will only be invoked
 * if a {@link DebugDumper#signalEvent} happens that was associated with a
 * specific project.
 */
public interface IDebugDumper extends IDebugDumperFunction {

	/**
	 * Returns the name of this dumper. This will be used as part of the file name
	 * to which the data will be written. Must be valid file name part.
	 */
	String getName();

	/**
	 * Returns whether this debug dumper writes project specific information or not.
	 */
	boolean isProjectSpecific();

	/** Creates a debug dumper with the given name that delegates to the given function. */
	public static IDebugDumper create(String name, boolean projectSpecific, IDebugDumperFunction function) {
		// The returned dumper only wraps its arguments; it is not registered, and a file is
		// written only once it is registered or passed as an additional dumper to signalEvent.
		return new IDebugDumper() {
			@Override
			public void dump(IndexLayer indexLayer, String projectName, PrintWriter writer)
					throws StorageException, IOException {
				function.dump(indexLayer, projectName, writer);
			}

			@Override
			public boolean isProjectSpecific() {
				return projectSpecific;
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}
}
