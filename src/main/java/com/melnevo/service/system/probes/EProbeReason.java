package com.melnevo.service.system.probes;

/** Reasons reported by the probe endpoints. */
public enum EProbeReason {

	/** Startup has completed and, for readiness, shutdown has not started. */
	READY,

	/** The startup sequence has not completed yet. */
	STARTING_UP,

	/** The shutdown has started and the server no longer takes traffic. */
	SHUTTING_DOWN
}
