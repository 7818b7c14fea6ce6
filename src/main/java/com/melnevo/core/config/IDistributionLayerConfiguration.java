package com.melnevo.core.config;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Provides the infrastructure through which the server processes of one installation coordinate.
 */
public interface IDistributionLayerConfiguration {

	/** Returns the provider of the locks shared by all processes. */
	ILockProvider getLockProvider();

	/** Returns the broker of the messages exchanged between the processes. */
	IMessageBroker getMessageBroker();
}
