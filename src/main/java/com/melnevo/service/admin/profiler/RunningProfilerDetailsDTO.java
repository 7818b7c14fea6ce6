/*
 * A serializable record that exposes a running profiler's state to JSON clients. It is built
 * either by Jackson through the canonical constructor or from an index-side RunningProfilerInfo.
 * Unlike RunningProfilerInfoDTO, it keeps the full ProfilerInfo instead of flattening it. The
 * accessors are overridden only to carry the JSON and nullability annotations, and each returns
 * its component unchanged.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.EProfilerHealth;
import com.melnevo.service.admin.profiler.EProfilerStatus;
import com.melnevo.index.admin.profiler.ProfilerInfo;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;

import java.io.Serializable;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record RunningProfilerDetailsDTO(@JsonProperty UUID profilerId, @JsonProperty ProfilerInfo profilerInfo,
										@JsonProperty long lastHeartbeatTimestamp, @JsonProperty EProfilerStatus status,
										@JsonProperty EProfilerHealth health,
										@JsonProperty @Nullable String failureMessage) implements
		Serializable {

	@JsonCreator
	public RunningProfilerDetailsDTO {
	}

	/**
	 * Copies each component from the index value. The status comes from getStatus() rather than a
	 * plain record accessor, and the failure message may be null.
	 */
	public RunningProfilerDetailsDTO(RunningProfilerInfo indexValue) {
		this(indexValue.id(), indexValue.profilerInfo(), indexValue.lastHeartbeatTimestamp(), indexValue.getStatus(),
				indexValue.health(), indexValue.failureMessage());
	}

	@JsonProperty
	@Override
	public UUID profilerId() {
		return profilerId;
	}

	@JsonProperty
	@Override
	public ProfilerInfo profilerInfo() {
		return profilerInfo;
	}

	@JsonProperty
	@Override
	public long lastHeartbeatTimestamp() {
		return lastHeartbeatTimestamp;
	}

	@JsonProperty
	@Override
	public EProfilerStatus status() {
		return status;
	}

	@JsonProperty
	@Override
	public EProfilerHealth health() {
		return health;
	}

	@JsonProperty
	@Nullable
	@Override
	public String failureMessage() {
		return failureMessage;
	}
}
