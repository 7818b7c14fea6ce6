package com.melnevo.index.backup;

/** Receives human-readable progress messages while a backup is read from its target. */
@FunctionalInterface
public interface IBackupReadProgressListener {

	/** A listener that ignores all progress messages. */
	IBackupReadProgressListener IGNORE = message -> {
		// progress is not reported anywhere
	};

	/** Reports the given progress message. */
	void reportProgress(String message);
}
