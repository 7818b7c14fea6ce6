package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

/** Runs {@link TaskBase tasks} away from the UI thread. */
public interface ITaskExecutor extends IPluginService {

	/** Schedules the task; it runs later on another thread. */
	void execute(TaskBase task);
}
