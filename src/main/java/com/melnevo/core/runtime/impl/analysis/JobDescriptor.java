package com.melnevo.core.runtime.impl.analysis;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import com.melnevo.core.runtime.impl.analysis.trigger.PrivilegedTrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Describes the properties of a job that is scheduled to run.
 */
@IndexValueClass
public class JobDescriptor implements Serializable {

	private static final long serialVersionUID = 1;

	/** ID of the project for which the job should run. */
	private final InternalProjectId internalProjectId;

	/** The type of trigger that this job is for. */
	private final ETriggerType triggerType;

	/** The name of the trigger to execute. */
	private final String triggerName;

	/**
	 * The reference commit for the job, or null if the job is not commit specific.
	 */
	private final @Nullable CommitDescriptor schedulingCommit;

	/** The parameter for the trigger, or null if absent. */
	private final @Nullable String parameter;

	/**
	 * Whether this job should be ignored during rollback. By default this is set when a job is scheduled as part of
	 * rollback, triggers can override this via the Trigger#isRollbackRelevant method.
	 */
	private final boolean rollbackRelevant;

	/**
	 * Whether this job is critical, i.e. content changes should clearly affect its operations, for example for analysis
	 * jobs which would result in changed findings.
	 */
	private final boolean isCritical;

	/** Why was the job scheduled. */
	private final String schedulingReason;

	/** If the job is scheduled as part of a rollback, stores the rollbackId. */
	private final @Nullable UUID rollbackId;

	/** Signals whether to cancel this trigger when scheduling other jobs for the same commit. */
	private final boolean cancelable;

	/**
	 * The remote resource (e.g. a repository server) the job talks to, used for pre-emptive rate limiting, or null
	 * if the job uses no rate-limited resource.
	 */
	private @Nullable RateLimitableResource remoteResource;

	/**
	 * The revision (e.g. of an external upload) that must be available before the job may run, or null if the job
	 * has no such requirement.
	 */
	private @Nullable String requiredRevision;

	/**
	 * Prefer the methods below for non {@link PrivilegedTrigger}. Only use this constructor if it for some reason is
	 * impossible to represent a trigger as a {@link PrivilegedTrigger}.
	 */
	public JobDescriptor(InternalProjectId internalProjectId, ETriggerType triggerType, String triggerName,
			CommitDescriptor schedulingCommit, boolean rollbackRelevant, String schedulingReason, boolean cancelable) {
		// A job built here is never critical and has no parameter or rollback ID; cancelability is
		// passed in as given.
		this(internalProjectId, triggerType, triggerName, schedulingCommit, rollbackRelevant, null, false,
				schedulingReason, null, cancelable);
	}

	/**
	 * This must only be used for non-rollback relevant triggers and not when using rollback (including rollback
	 * trigger).
	 */
	public JobDescriptor(InternalProjectId internalProjectId,
			Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit,
			String schedulingReason) {
		// Not rollback relevant and not critical; the trigger class decides whether the job is
		// cancelable.
		this(internalProjectId, triggerClass, schedulingCommit, null, false, schedulingReason, null);
	}

	/**
	 * This must only be used for rollback relevant triggers and only when using rollback.
	 *
	 * @param rollbackId may be null for non-rollback relevant jobs. For them we otherwise mimic the behaviour of the
	 *                   other constructor.
	 */
	public JobDescriptor(InternalProjectId internalProjectId,
			Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit,
			String schedulingReason, UUID rollbackId) {
		// Marked critical; rollbackRelevant is true regardless of whether rollbackId is null.
		this(internalProjectId, triggerClass, schedulingCommit, null, true, schedulingReason, rollbackId);
	}

	/**
	 * Prefer the {@link #JobDescriptor(InternalProjectId, Class, CommitDescriptor, String)} constructor for
	 * privileged triggers without parameters.
	 * <p>
	 * <p>
	 * Creates a new {@link JobDescriptor} for a {@link PrivilegedTrigger}.
	 *
	 * @param triggerClass The class that should be executed.
	 * @param parameter    The parameter object that should be passed to the trigger, or null if absent. Will be
	 *                     serialized to Json.
	 * @param schedulingCommit  the commit for which the job should run
	 */
	public JobDescriptor(InternalProjectId internalProjectId,
			Class<? extends PrivilegedTriggerBase> triggerClass, @Nullable CommitDescriptor schedulingCommit,
			@Nullable Object parameter, String schedulingReason) {
		// Always rollback relevant and never critical, with no rollback ID. A non-string parameter
		// is turned into JSON by the main constructor.
		this(internalProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter,
				false, schedulingReason, null, isTriggerCancelable(triggerClass));
	}

	/**
	 * Creates a job of a privileged trigger with a (JSON) parameter for the project whose internal id is the given
	 * project name (the name of its storage system, see {@link #getProjectName()}).
	 */
	public JobDescriptor(String projectName, Class<? extends PrivilegedTriggerBase> triggerClass,
			@Nullable CommitDescriptor schedulingCommit, @Nullable String parameter, String schedulingReason) {
		this(new InternalProjectId(projectName), triggerClass, schedulingCommit, parameter, schedulingReason);
	}

	/**
	 * Prefer the
	 * {@link #JobDescriptor(InternalProjectId, Class, CommitDescriptor, Object, String)} constructor
	 * for privileged triggers with parameters.
	 * <p>
	 * <p>
	 * Creates a new {@link JobDescriptor} for a {@link PrivilegedTrigger}.
	 *
	 * @param triggerClass      The class that should be executed.
	 * @param parameter         The parameter that should be passed to the trigger, or null if absent.
	 * @param schedulingCommit  the commit for which the job should run
	 */
	private JobDescriptor(InternalProjectId internalProjectId,
			Class<? extends PrivilegedTriggerBase> triggerClass, CommitDescriptor schedulingCommit,
			String parameter, boolean isCritical, String schedulingReason, UUID rollbackId) {
		// Every privileged job built through here is rollback relevant; only isCritical and
		// rollbackId vary.
		this(internalProjectId, ETriggerType.PRIVILEGED, triggerClass.getName(), schedulingCommit, true, parameter,
				isCritical, schedulingReason, rollbackId, isTriggerCancelable(triggerClass));
	}

	/**
	 * Creates a new {@link JobDescriptor}.
	 *
	 * @param parameter The parameter object that should be passed to the trigger, or null if absent. See
	 *                  {@link #parameter}.
	 */
	private JobDescriptor(InternalProjectId internalProjectId, ETriggerType triggerType, String triggerName,
			@Nullable CommitDescriptor scheduleCommit, boolean rollbackRelevant, @Nullable Object parameter,
			boolean isCritical, String schedulingReason, @Nullable UUID rollbackId, boolean cancelable) {
		this.internalProjectId = internalProjectId;
		this.triggerType = triggerType;
		this.triggerName = triggerName;
		this.schedulingCommit = scheduleCommit;
		this.rollbackRelevant = rollbackRelevant;
		// A String is stored as given and assumed to already be JSON; any other non-null object is
		// serialized, so a parameter is stored only as a string.
		if (parameter != null && !(parameter instanceof String)) {
			this.parameter = JsonUtils.serializeToJSON(parameter);
		} else {
			this.parameter = (String) parameter;
		}

		this.isCritical = isCritical;
		this.schedulingReason = schedulingReason;
		this.rollbackId = rollbackId;
		this.cancelable = cancelable;
	}

	/** Returns the ID of the project for which the job should run. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** Returns the type of trigger that this job is for. */
	public ETriggerType getTriggerType() {
		return triggerType;
	}

	/**
	 * Returns the name of the trigger to execute. The exact meaning depends on the trigger type. E.g. for
	 * {@link ETriggerType#PRIVILEGED} it represents the fully qualified class name of a {@link PrivilegedTrigger}
	 * subclass.
	 */
	public String getTriggerName() {
		return triggerName;
	}

	/** Returns the reference commit for the job, or null if the job is not commit specific. */
	public @Nullable CommitDescriptor getSchedulingCommit() {
		return schedulingCommit;
	}

	/**
	 * Returns the parameter for the trigger, or null if the trigger has no parameter. For convenience, this is the raw
	 * serialized JSON code.
	 */
	public @Nullable String getParameter() {
		return parameter;
	}

	/**
	 * Returns the parameter for the trigger deserialized from the stored Json representation into an object of type
	 * expectedClass. Only use this for triggers known to accept {@code expectedClass} as parameter.
	 *
	 * @return a deserialized instance of expectedClass initialized with the stored parameter state
	 */
	public <T> T getParameterObject(Class<T> expectedClass)
			throws JsonSerializationException {
		// Deserializes the stored string on every call, so each call returns a new object; the
		// result for a null parameter depends on JsonUtils.
		return JsonUtils.deserializeFromJson(parameter, expectedClass);
	}

	/**
	 * Returns whether this job should be ignored during rollback. By default this is set when a job is scheduled as
	 * part of rollback, triggers can override this via the Trigger#isRollbackRelevant method.
	 */
	public boolean isRollbackRelevant() {
		return rollbackRelevant;
	}

	/**
	 * Returns whether this job is critical.
	 */
	public boolean isCritical() {
		return isCritical;
	}

	/**
	 * Returns the rollback ID in case the job was scheduled as part of a rollback, otherwise null.
	 */
	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	/**
	 * Creates a job descriptor for a {@link PrivilegedTrigger} parameterized with serialized Json parameter which will
	 * be scheduled in the maintenance project.
	 *
	 * @param serializedJsonParameter The serialized Json parameter (string) passed to the trigger, or null for no
	 *                                parameter.
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, String serializedJsonParameter,
			String schedulingReason) {
		// Chooses the String overload only when the static type of the argument is String; the
		// string is then stored without re-serializing.
		return new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, triggerClass, null,
				serializedJsonParameter, schedulingReason);
	}

	/**
	 * Creates job descriptor for a {@link PrivilegedTrigger} parameterized with an object parameter which will be
	 * scheduled in the maintenance project.
	 *
	 * @param parameter The parameter object passed to the trigger or null for no parameter. Will be serialized using
	 *                  Json.
	 */
	public static JobDescriptor createMaintenanceTriggerWithParameter(
			Class<? extends PrivilegedTriggerBase> triggerClass, Object parameter, String schedulingReason) {
		// A String passed here under its static type Object is still stored as given, because the
		// main constructor tests the runtime type.
		return new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID, triggerClass, null, parameter,
				schedulingReason);
	}

	/**
	 * Returns the id of the trigger to execute, derived from the {@link #getTriggerName() trigger name} (the class
	 * name, followed by {@code #connector} for connector-specific analysis steps).
	 */
	public TriggerId<?> getTriggerId() {
		return TriggerId.fromFullName(triggerName);
	}

	/** Returns the reference commit for the job, or null if the job is not commit specific. */
	public @Nullable CommitDescriptor getSchedulingCommitDescriptor() {
		return schedulingCommit;
	}

	/**
	 * Returns the internal project id as string, which is also the name of the storage system (partition) of the
	 * project.
	 */
	public String getProjectName() {
		return internalProjectId.toString();
	}

	/** Returns the remote resource the job uses (for pre-emptive rate limiting), or null. */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource;
	}

	/** Returns the revision that must be available before the job may run, or null. */
	public @Nullable String getRequiredRevision() {
		return requiredRevision;
	}

	/**
	 * Creates the job of a rollback trigger ({@link com.melnevo.core.runtime.impl.rollback.RollbackTrigger} or
	 * {@link com.melnevo.core.runtime.impl.rollback.ForceRollbackTrigger}) that executes the given request. The job
	 * is scheduled for the request's scheduling commit, carries the request as parameter and its id as rollback id,
	 * and is critical.
	 */
	public static JobDescriptor forRollback(InternalProjectId internalProjectId, RollbackRequest rollbackRequest,
			Class<? extends PrivilegedTriggerBase> rollbackTriggerClass) {
		return new JobDescriptor(internalProjectId, ETriggerType.PRIVILEGED, rollbackTriggerClass.getName(),
				rollbackRequest.schedulingCommit(), true, rollbackRequest, true, rollbackRequest.reason(),
				rollbackRequest.id(), isTriggerCancelable(rollbackTriggerClass));
	}

	/** Starts building a job for the project with the given internal id. */
	public static Builder forProject(InternalProjectId internalProjectId) {
		return new Builder(internalProjectId);
	}

	/** Starts building a job for the maintenance project (jobs that concern the whole instance). */
	public static Builder forMaintenanceProject() {
		return new Builder(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
	}

	/**
	 * Builds {@link JobDescriptor}s of privileged triggers. The trigger and the scheduling reason are mandatory;
	 * jobs are rollback relevant, not critical and not commit specific unless a commit is given.
	 */
	public static final class Builder {

		private final InternalProjectId internalProjectId;
		private @Nullable Class<? extends PrivilegedTriggerBase> triggerClass;
		private @Nullable String schedulingReason;
		private @Nullable Object parameter;
		private @Nullable CommitDescriptor commit;
		private @Nullable RateLimitableResource remoteResource;
		private @Nullable String requiredRevision;
		private boolean critical;

		private Builder(InternalProjectId internalProjectId) {
			this.internalProjectId = Objects.requireNonNull(internalProjectId, "internalProjectId");
		}

		/** Sets the privileged trigger to execute. */
		public Builder withPrivilegedTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
			this.triggerClass = triggerClass;
			return this;
		}

		/** Sets the (human readable) reason why the job is scheduled. */
		public Builder withSchedulingReason(String schedulingReason) {
			this.schedulingReason = schedulingReason;
			return this;
		}

		/**
		 * Sets the parameter of the trigger: a string is passed as it is, any other object is serialized to JSON (see
		 * {@link JobDescriptor#getParameterObject(Class)}).
		 */
		public Builder withParameter(@Nullable Object parameter) {
			this.parameter = parameter;
			return this;
		}

		/** Sets the commit the job runs for. */
		public Builder withCommit(ISchedulingCommit commit) {
			this.commit = switch (commit) {
				case ISchedulingCommit.PlainCommit plain -> plain.commit();
				case ISchedulingCommit.ParentedCommit parented -> parented.parentedCommit();
			};
			return this;
		}

		/** Sets the remote resource the job uses (for pre-emptive rate limiting). */
		public Builder withRemoteResource(@Nullable RateLimitableResource remoteResource) {
			this.remoteResource = remoteResource;
			return this;
		}

		/** Sets the revision that must be available before the job may run. */
		public Builder withRequiredRevision(@Nullable String requiredRevision) {
			this.requiredRevision = requiredRevision;
			return this;
		}

		/** Marks the job as critical (see {@link JobDescriptor#isCritical()}). */
		public Builder asCritical() {
			this.critical = true;
			return this;
		}

		/**
		 * Builds the job descriptor.
		 *
		 * @throws IllegalStateException if the trigger or the scheduling reason is missing
		 */
		public JobDescriptor build() {
			if (triggerClass == null) {
				throw new IllegalStateException("No trigger set for job of project " + internalProjectId);
			}
			if (schedulingReason == null) {
				throw new IllegalStateException("No scheduling reason set for job " + triggerClass.getName());
			}
			JobDescriptor descriptor = new JobDescriptor(internalProjectId, ETriggerType.PRIVILEGED,
					triggerClass.getName(), commit, true, parameter, critical, schedulingReason, null,
					isTriggerCancelable(triggerClass));
			descriptor.remoteResource = remoteResource;
			descriptor.requiredRevision = requiredRevision;
			return descriptor;
		}
	}

	/**
	 * Creates a new, unparameterized trigger of the given {@code triggerClass} to check if it is
	 * cancelable and returns the result.
	 */
	private static boolean isTriggerCancelable(Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Builds a throwaway trigger instance only to read its cancelable flag; this runs once per
		// descriptor built for a trigger class.
		try {
			PrivilegedTrigger trigger = PrivilegedTrigger.createTrigger(triggerClass.getName());
			return trigger.isCancelable();
		} catch (TriggerCompilationException e) {
			// could not create trigger, so it is treated as not cancelable
			return false;
		}
	}

	/**
	 * Why was the job scheduled? Should be human readable.
	 */
	public String getSchedulingReason() {
		return schedulingReason;
	}

	@Override
	public String toString() {
		// Leaves out the parameter and reason, so two jobs that are not equal can print the same
		// text.
		return internalProjectId + "/" + triggerName + " (@" + schedulingCommit + ")";
	}

	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JobDescriptor that = (JobDescriptor) o;
        // Compares every field, including the scheduling reason, so the same trigger and commit
        // scheduled for different reasons are different jobs.
        return rollbackRelevant == that.rollbackRelevant &&
                isCritical == that.isCritical &&
                internalProjectId.equals(that.internalProjectId) &&
                triggerType == that.triggerType &&
                triggerName.equals(that.triggerName) &&
                Objects.equals(schedulingCommit, that.schedulingCommit) &&
                Objects.equals(parameter, that.parameter) &&
                Objects.equals(schedulingReason, that.schedulingReason) &&
                Objects.equals(rollbackId, that.rollbackId) &&
                Objects.equals(cancelable, that.cancelable) &&
                Objects.equals(remoteResource, that.remoteResource) &&
                Objects.equals(requiredRevision, that.requiredRevision);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal descriptors get equal hash codes.
        return Objects.hash(internalProjectId, triggerType, triggerName, schedulingCommit, parameter, rollbackRelevant,
                isCritical, schedulingReason, rollbackId, cancelable, remoteResource, requiredRevision);
    }

	/** Returns whether this job is canceled when other jobs are scheduled for the same commit. */
	public boolean isCancelable() {
		return cancelable;
	}
}
