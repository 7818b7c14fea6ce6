package com.melnevo.service.system.probes;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response body of the probe endpoints, consisting of a {@link EProbeStatus status} and a {@link EProbeReason reason}.
 */
public record ProbeResponse(@JsonProperty EProbeStatus status, @JsonProperty EProbeReason reason) {

	/** The instance has completed startup and is not shutting down. */
	public static final ProbeResponse READY = new ProbeResponse(EProbeStatus.PASS, EProbeReason.READY);

	/** The instance is still starting up. */
	public static final ProbeResponse STARTING_UP = new ProbeResponse(EProbeStatus.FAIL, EProbeReason.STARTING_UP);

	/** The instance has started shutting down and is no longer able to take traffic. */
	public static final ProbeResponse SHUTTING_DOWN = new ProbeResponse(EProbeStatus.FAIL, EProbeReason.SHUTTING_DOWN);
}
