package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.run.worker.WorkerJobExecutor;
import org.solmerio.engine.index.util.TempFileFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Immutable bundle of everything one analysis step run needs; created per step and passed to init.
 */
public class AnalysisStepContext {

	private final String triggerName;
	private final CommitDescriptor schedulingCommit;
	private final PublicProjectId projectId;
	private final Consumer<CommitDescriptor> outputCommitConsumer;
	private final TempFileFactory tempFileFactory;
	private final IProfilingMonitor profilingMonitor;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final ILockProvider lockProvider;

	public AnalysisStepContext(String triggerName, CommitDescriptor schedulingCommit, PublicProjectId projectId,
	                           IProfilingMonitor profilingMonitor, Consumer<CommitDescriptor> outputCommitConsumer,
	                           Path tempDir, IParallelTaskExecutor parallelTaskExecutor,
	                           ILockProvider lockProvider)
			throws IOException {
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.projectId = projectId;
		this.profilingMonitor = profilingMonitor;
		this.outputCommitConsumer = outputCommitConsumer;

		// Creates the temp directory up front so the temp file factory can rely on it existing;
		// this is the source of the IOException.
		FileSystemUtils.ensureDirectoryExists(tempDir);
		tempFileFactory = new TempFileFactory(tempDir.toFile());
		this.parallelTaskExecutor = parallelTaskExecutor;
		this.lockProvider = lockProvider;
	}

	/** Returns the trigger name */
	public String getTriggerName() {
		return triggerName;
	}

	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	public IProfilingMonitor getProfilingMonitor() {
		return profilingMonitor;
	}

	public void consumeOutputCommit(CommitDescriptor commit) {
		outputCommitConsumer.accept(commit);
	}

	public TempFileFactory getTempFileFactory() {
		return tempFileFactory;
	}

	public PublicProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Package-private so steps use the cancellation-aware wrapper in MultiThreadedTriggerBase
	 * instead of the raw executor.
	 */
	IParallelTaskExecutor getParallelTaskExecutor() {
		return parallelTaskExecutor;
	}

	/**
	 * Returns the lock provider.
	 */
	public ILockProvider getLockProvider() {
		return lockProvider;
	}

	/** Method to add additional information to the current Log4J context */
	public void setLoggingContextInformation(String contextInformation) {
		// Sets thread-local logging context, so it only affects the calling thread.
		WorkerJobExecutor.setAdditionalLog4jContext(contextInformation);
	}

}
