package com.melnevo.core.authenticate.base;

import java.util.Optional;

import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;

/**
 * Base for handling asynchronous activation of group synchronization jobs by the user. Instead of synchronizing
 * directly, a job is scheduled.
 */
 public abstract class AsynchronousGroupSynchronizeStrategyBase<ServerDescription extends ServerDescriptionBase>
        extends GroupSynchronizeStrategyBase<ServerDescription> {

	/** Parameter name of a server name */
	public static final String SERVER_NAME_PARAMETER_NAME = "server-name";

	/** Parameter name of a server type name */
	public static final String SERVER_TYPE_PARAMETER_NAME = "server-type";

	/** The delimiter used to separate parameters in a synchronization parameter string */
	public static final String DELIMITER = ":";

	/**
	 * Constructor.
	 */
    public AsynchronousGroupSynchronizeStrategyBase(NamedServer<ServerDescription> server) {
        super(server);
    }

	/**
	 * Schedules a group synchronization job for the requested server and group.
	 */
	@Override
    public Object process(HttpQuery query, ServerOptionIndex optionIndex, UserGroupIndex groupIndex, UserIndex userIndex,
			AnalysisProgressIndexBase progressIndex, ServicePermissions permissions, IMessageBroker messageBroker)
			throws BadRequestException {
		// The server name is mandatory, while a missing group falls back to ALL_GROUPS, so an
		// empty request schedules a job for every group of that server.
		query.requireParameter(SERVER_NAME_PARAMETER_NAME);

		String serverName = query.getStringParameter(SERVER_NAME_PARAMETER_NAME);
		// The job parameter joins server and group with DELIMITER, e.g. "ldap1" and "devs" give
		// "ldap1:devs"; the trigger must split on the same delimiter.
		String group = Optional.ofNullable(query.getStringParameter(GROUP_PARAMETER_NAME)).orElse(ALL_GROUPS);
		try {
			SchedulerCommunicator.scheduleExternalJob(progressIndex, messageBroker,
					JobDescriptor.createMaintenanceTriggerWithParameter(getTriggerClass(),
							serverName + DELIMITER + group,
							"Scheduled as user triggered group synchronization for server " + serverName
									+ " and group " + group));
		} catch (StorageException e) {
			// A storage failure while scheduling is reported to the caller as a bad request, not
			// as a server error.
			throw new BadRequestException("Failed to schedule synchronization job!", e);
		}

		// Success here only means the job was scheduled; the synchronization itself runs later in
		// the triggered job.
		return "success";
	}

	/**
	 * Returns the trigger class used for the scheduled synchronization job.
	 */
	protected abstract Class<? extends PrivilegedTriggerBase> getTriggerClass();
}
