package com.melnevo.core.analysis.trigger;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.ISchedulingCommit;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.apache.logging.log4j.ThreadContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.index.util.TempFileFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Bundle of everything one analysis step run needs; created per step and passed to init. It collects the
 * post-trigger actions the step requests.
 */
public class AnalysisStepContext {

	/** The key of the additional logging context information in the Log4J thread context. */
	public static final String LOG4J_CONTEXT_INFORMATION_KEY = "context";

	private final String triggerName;
	private final CommitDescriptor schedulingCommit;
	private final PublicProjectId projectId;
	private final Consumer<CommitDescriptor> outputCommitConsumer;
	private final TempFileFactory tempFileFactory;
	private final IProfilingMonitor profilingMonitor;
	private final IParallelTaskExecutor parallelTaskExecutor;
	private final ILockProvider lockProvider;
	private final List<IPostTriggerAction> postTriggerActions = new ArrayList<>();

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

	/** Returns the commit the step is scheduled for, with its parent if known. */
	public ISchedulingCommit getSchedulingCommit() {
		if (schedulingCommit instanceof ParentedCommitDescriptor parentedCommit) {
			return new ISchedulingCommit.ParentedCommit(parentedCommit);
		}
		return ISchedulingCommit.plain(schedulingCommit);
	}

	/** Returns the id of the trigger, parsed from the trigger name. */
	public TriggerId<?> getTriggerId() {
		return TriggerId.fromFullName(triggerName);
	}

	/** Requests an action the scheduler performs after the step completed. */
	public void addPostTriggerAction(IPostTriggerAction action) {
		postTriggerActions.add(action);
	}

	/** Returns the actions requested by the step. */
	public List<IPostTriggerAction> getPostTriggerActions() {
		return Collections.unmodifiableList(postTriggerActions);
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

	/**
	 * Method to add additional information to the current Log4J context (key {@value #LOG4J_CONTEXT_INFORMATION_KEY}).
	 * The context is thread-local, so it only affects the calling thread; a later call replaces the information.
	 */
	public void setLoggingContextInformation(String contextInformation) {
		ThreadContext.put(LOG4J_CONTEXT_INFORMATION_KEY, contextInformation);
	}

}
