package com.melnevo.core.analysis.trigger;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Base class of the privileged triggers that maintain the whole installation (and belong to no project). They run as
 * jobs of the maintenance project, one at a time.
 */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE;
	}
}
