package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

/**
 * Rolls the data of a project back as an administrator forced it. It delegates to the {@link RollbackTrigger};
 * its own trigger id tells the scheduler the rollback was forced (and must not be postponed).
 */
public final class ForceRollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	/** The id of the trigger. */
	public static final TriggerId<ForceRollbackTrigger> TRIGGER_ID = TriggerId
			.ofPrivilegedTrigger(ForceRollbackTrigger.class);

	@Override
	public void execute() throws Exception {
		RollbackTrigger rollbackTrigger = new RollbackTrigger();
		rollbackTrigger.useInfrastructureOf(indexLayer, messageBroker);
		rollbackTrigger.init(jobDescriptor, lockProvider, instanceConfiguration, getContext(), getRetryCount());
		rollbackTrigger.execute();
	}
}
