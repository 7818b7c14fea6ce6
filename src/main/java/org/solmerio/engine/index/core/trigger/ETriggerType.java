package org.solmerio.engine.index.core.trigger;

/** The kinds of triggers a job can run. */
public enum ETriggerType {

	/** A trigger made of analysis steps (blocks), created from the project configuration. */
	BLOCK,

	/** A privileged trigger, i.e. a Java class with direct access to the index layer. */
	PRIVILEGED
}
