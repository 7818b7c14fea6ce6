package com.melnevo.ide.commons.plugin.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * A piece of work of the plug-in that an {@link ITaskExecutor} runs. Tasks with equal mutex objects never run at the
 * same time; a task may be asked to cancel and checks {@link #isCancelRequested()} while it runs.
 */
public abstract class TaskBase {

	private static final Logger LOGGER = LogManager.getLogger(TaskBase.class);

	/** One lock per mutex object, so tasks on equal mutexes run one after another. */
	private static final Map<Object, Object> LOCKS = new ConcurrentHashMap<>();

	/** The mutex, or null if the task may run alongside any other. */
	private final @Nullable Object mutex;

	/** The title shown to the user. */
	private final String title;

	/** How visible the run is to the user. */
	private final ETaskVisibility visibility;

	/** Whether cancelling was requested. */
	private volatile boolean cancelRequested;

	/** Constructor for a task that may run alongside any other. */
	protected TaskBase(String title) {
		this(null, title, ETaskVisibility.BACKGROUND);
	}

	/** Constructor for a background task that does not run at the same time as tasks with an equal mutex. */
	protected TaskBase(@Nullable Object mutex, String title) {
		this(mutex, title, ETaskVisibility.BACKGROUND);
	}

	/** Constructor. */
	protected TaskBase(@Nullable Object mutex, String title, ETaskVisibility visibility) {
		this.mutex = mutex;
		this.title = title;
		this.visibility = visibility;
	}

	/** Returns the title shown to the user. */
	public String getTitle() {
		return title;
	}

	/** Returns how visible the run is to the user. */
	public ETaskVisibility getVisibility() {
		return visibility;
	}

	/** Asks the task to stop as soon as it can. */
	public void cancel() {
		cancelRequested = true;
	}

	/** Returns whether cancelling was requested. */
	public boolean isCancelRequested() {
		return cancelRequested;
	}

	/** Runs the task, after any running task with an equal mutex; runtime failures are logged. */
	public final void execute() {
		if (cancelRequested) {
			return;
		}
		try {
			if (mutex == null) {
				run();
				return;
			}
			synchronized (LOCKS.computeIfAbsent(mutex, key -> new Object())) {
				run();
			}
		} catch (RuntimeException e) {
			LOGGER.error("Task '{}' failed", title, e);
		}
	}

	/** Does the work of the task. */
	protected abstract void run();

	@Override
	public String toString() {
		return title;
	}
}
