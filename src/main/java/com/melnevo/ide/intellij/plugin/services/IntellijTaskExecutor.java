/*
 * Hands each task to the IDE application's pooled threads, so execute returns at once and the task
 * runs later on another thread.
 */
package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.application.ApplicationManager;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Runs tasks on the IDE's pooled threads; obvious tasks are logged when they start. */
public class IntellijTaskExecutor implements ITaskExecutor {

	private static final Logger LOGGER = LogManager.getLogger(IntellijTaskExecutor.class);

	@Override
	public void execute(TaskBase task) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			// Logs on the pooled thread just before the run: tasks marked obvious at info level,
			// all others at debug.
			LOGGER.log(task.getVisibility() == ETaskVisibility.OBVIOUS ? Level.INFO : Level.DEBUG, "Running {}", task);
			task.execute();
		});
	}
}
