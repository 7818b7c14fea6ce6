package com.melnevo.index.testimpact;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A manual test run in an SAP system whose testwise coverage is fetched from the SAP server once it is available:
 * the project, the key of the test on the SAP side, the executing user and the start time, and after fetching the
 * report and the log of its processing.
 */
@IndexValueClass
public class ManualSapTestInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final InternalProjectId projectId;

	private final String testKey;

	private final String executingUser;

	private final long startTimestamp;

	private @Nullable String report;

	private @Nullable String logMessagesAfterProcessing;

	/** Constructor. */
	public ManualSapTestInfo(InternalProjectId projectId, String testKey, String executingUser, long startTimestamp) {
		this.projectId = projectId;
		this.testKey = testKey;
		this.executingUser = executingUser;
		this.startTimestamp = startTimestamp;
	}

	/** Returns the key of the test run, under which the SAP server provides its coverage. */
	public String makeKey() {
		return testKey;
	}

	/** Returns the id of the project. */
	public InternalProjectId getProjectId() {
		return projectId;
	}

	/** Returns the user who executed the test. */
	public String getExecutingUser() {
		return executingUser;
	}

	/** Returns the start time of the test run. */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/** Returns the fetched coverage report, or {@code null} if it was not fetched yet. */
	public @Nullable String getReport() {
		return report;
	}

	/** Sets the fetched coverage report. */
	public void setReport(@Nullable String report) {
		this.report = report;
	}

	/** Returns the log of processing the report on the SAP server. */
	public @Nullable String getLogMessagesAfterProcessing() {
		return logMessagesAfterProcessing;
	}

	/** Sets the log of processing the report on the SAP server. */
	public void setLogMessagesAfterProcessing(@Nullable String logMessagesAfterProcessing) {
		this.logMessagesAfterProcessing = logMessagesAfterProcessing;
	}

	@Override
	public String toString() {
		return projectId + "/" + testKey + " started " + startTimestamp + " by " + executingUser;
	}
}
