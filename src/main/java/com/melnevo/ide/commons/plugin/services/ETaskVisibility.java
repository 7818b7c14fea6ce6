package com.melnevo.ide.commons.plugin.services;

/** How visible the run of a task is to the user. */
public enum ETaskVisibility {

	/** The task runs in the background without drawing attention. */
	BACKGROUND,

	/** The user is shown that the task runs. */
	OBVIOUS
}
