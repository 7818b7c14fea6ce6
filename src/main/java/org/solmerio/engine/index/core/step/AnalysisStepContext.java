package org.solmerio.engine.index.core.step;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Context for an {@link IAnalysisStep}.
 */
public class AnalysisStepContext {

	/** Commit that scheduled this execution */
	private final CommitDescriptor schedulingCommit;

	/** See {@link #getProjectAliasOrId()}. */
	private final String projectAliasOrId;

	/** See {@link #consumeOutputCommit(CommitDescriptor)}. */
	private final Consumer<CommitDescriptor> outputCommitConsumer;

	/** See {@link #getTempFile(String, String)}. */
	private final TempFileFactory tempFileFactory;

	/**
	 * Stored as given without a null check. Callers of getProfilingMonitor receive exactly this
	 * instance.
	 */
	private final IProfilingMonitor profilingMonitor;

	/** Constructor. */
	public AnalysisStepContext(CommitDescriptor schedulingCommit, String projectAliasOrId,
			IProfilingMonitor profilingMonitor, Consumer<CommitDescriptor> outputCommitConsumer,
			File tempDir) throws IOException {
		this.schedulingCommit = schedulingCommit;
		this.projectAliasOrId = projectAliasOrId;
		this.profilingMonitor = profilingMonitor;
		this.outputCommitConsumer = outputCommitConsumer;
		// The factory is the only call here that can throw, so the declared IOException comes from
		// setting it up for tempDir.
		tempFileFactory = new TempFileFactory(tempDir);
	}

	/** See {@link #schedulingCommit} */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** See {@link #profilingMonitor} */
	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	/**
	 * Communicates an output commit back to the executor.
	 */
	public void consumeOutputCommit(CommitDescriptor commit) {
		// The commit is handed on unchanged. Passing a null consumer to the constructor makes this
		// throw a NullPointerException.
		outputCommitConsumer.accept(commit);
	}

	/**
	 * Similar to {@link File#createTempFile(String, String, File)}. This allows
	 * the location of temporary files to be set centrally. This is helpful for
	 * two reasons: First it ensures that the temporary directory can often be
	 * located together with the persistent storage to speed-up moving files
	 * etc. Second it ensures that the core does not make too many assumptions
	 * about how and where to store temporary files.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		// Every temp file from one context is created under the same tempDir, through the shared
		// factory.
		return tempFileFactory.getTempFile(prefix, suffix);
	}

	/**
	 * Returns the factory we use to get temporary files. These should be used
	 * if one needs to create many temporary files.
	 */
	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	/** See {@link #projectAliasOrId} */
	public String getProjectAliasOrId() {
		return projectAliasOrId;
	}

}
