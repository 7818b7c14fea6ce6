package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Descriptor containing all information to schedule a job for the worker.
 */
@ExportToTypeScript
public class JobDescriptor implements Serializable {

	/** Version of serialized format */
	private static final long serialVersionUID = 1;

	/**
	 * The project name. Also identifies the {@link IndexStorage} in which the trigger should be
	 * executed.
	 */
	@JsonProperty("projectName")
	private final String projectName;

	/** Type of respective trigger in the logging DB */
	@JsonIgnore
	private final ETriggerType triggerType;

	/**
	 * Name of the trigger in the logging DB or a fully qualified trigger class name in case of a
	 * {@link ETriggerType#PRIVILEGED} trigger.
	 */
	@JsonProperty("triggerName")
	private final String triggerName;

	/** The commit to run the trigger on. May be <code>null</code>. */
	@JsonProperty("schedulingCommit")
	private final CommitDescriptor schedulingCommit;

	/** Parameter passed to trigger */
	@JsonIgnore
	private final String parameter;

	/**
	 * Whether trigger should be rolled back, if performed for commit newer than the one requested
	 * by rollback
	 */
	@JsonIgnore
	private final boolean rollbackRelevant;

	/** Whether the job is critical. */
	@JsonIgnore
	private final boolean isCritical;

	/**
	 * Textual reason for creating this job. Does not affect its functionality, but provides helpful
	 * meta information.
	 */
	@JsonIgnore
	private final String schedulingReason;

	/** Create a non-critical job descriptor. */
	public JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String schedulingReason) {
		// Non-privileged jobs never get a parameter and are never critical. Rollback relevance is
		// left to the caller.
		this(projectName, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false,
				schedulingReason);
	}

	/** Create a non-critical privileged job descriptor. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String schedulingReason) {
		// Delegates to the private six-argument constructor with a null parameter.
		this(projectName, triggerClass, schedulingCommit, null, false, schedulingReason);
	}

	/** Create a privileged job descriptor. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, boolean isCritical, String schedulingReason) {
		this(projectName, triggerClass, schedulingCommit, null, isCritical, schedulingReason);
	}

	/** Create a privileged job descriptor. */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, String schedulingReason) {
		// Privileged jobs are always rollback relevant. They name the trigger by its fully
		// qualified class name instead of a logging DB trigger name.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true,
				parameter, false, schedulingReason);
	}

	/** Create a privileged job descriptor. */
	private JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			CommitDescriptor schedulingCommit, String parameter, boolean isCritical,
			String schedulingReason) {
		// Same as the public privileged constructor, but also carries the critical flag.
		this(projectName, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true,
				parameter, isCritical, schedulingReason);
	}

	/** Create a job descriptor. */
	private JobDescriptor(String projectName, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String parameter,
			boolean isCritical, String schedulingReason) {
		// Only projectName, triggerName and schedulingCommit are written to JSON. The other fields
		// are carried only through Java serialization.
		this.projectName = projectName;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = schedulingCommit;
		this.parameter = parameter;
		this.rollbackRelevant = rollbackRelevant;
		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
	}

	/** Returns the projectName. */
	public String getProjectName() {
		return projectName;
	}

	/** Returns the triggerType. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/** Returns the triggerName. */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the schedulingCommit. */
	public CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/** Returns the parameter. */
	public String getParameter() {
		return parameter;
	}

	/** Returns the rollbackRelevant. */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/** Returns the isCritical. */
	public boolean isCritical() {
		return isCritical;
	}

	/** Creates a trigger for a maintenance job. */
	public static JobDescriptor createMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass, String schedulingReason) {
		return createMaintenanceTriggerWithParameter(triggerClass, null, schedulingReason);
	}

	/** Creates a trigger for a maintenance job with parameter. */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, String parameter,
			String schedulingReason) {
		// Maintenance jobs belong to no real project or commit. They use the fixed pseudo project
		// name "##maintenance##" and a null commit, so toString prints "@null".
		return new JobDescriptor("##maintenance##", triggerClass, null,
				parameter, schedulingReason);
	}

	/** Returns the schedulingReason */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// schedulingCommit may be null and is then printed as "null".
		return projectName + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

}
