package com.melnevo.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

import com.melnevo.core.log.AuditLogs;

/**
 * Collects the lines of the audit log ({@link AuditLogs}, at INFO) written while it is open, each as its message
 * followed by the thread context's user name field in brackets, e.g. "Deleted user u1 (acting user: admin) [admin]".
 */
public final class AuditLogLines extends AbstractAppender implements AutoCloseable {

	private final Logger logger = (Logger) LogManager.getLogger(AuditLogs.class);

	private final Level level = logger.getLevel();

	/** The lines collected so far. */
	public final List<String> lines = new CopyOnWriteArrayList<>();

	/** Starts collecting. */
	public AuditLogLines() {
		super("audit-log-lines", null, null, true, Property.EMPTY_ARRAY);
		start();
		logger.addAppender(this);
		logger.setLevel(Level.INFO);
	}

	@Override
	public void append(LogEvent event) {
		lines.add(event.getMessage().getFormattedMessage() + " ["
				+ event.getContextData().getValue(AuditLogs.THREAD_CONTEXT_USERNAME_FIELD) + "]");
	}

	@Override
	public void close() {
		logger.removeAppender(this);
		logger.setLevel(level);
		stop();
	}
}
