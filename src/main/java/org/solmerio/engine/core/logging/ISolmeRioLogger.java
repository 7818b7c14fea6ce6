package org.solmerio.engine.core.logging;

/** A logger that analysis components write their messages to. */
public interface ISolmeRioLogger {

	/** Logs the message at the level. */
	void log(ELogLevel level, String message);
}
