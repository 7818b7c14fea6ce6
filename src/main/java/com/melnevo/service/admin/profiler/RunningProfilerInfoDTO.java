/*
 * A flattened, serializable summary of a running profiler, built either by Jackson through the
 * canonical constructor or from an index-side RunningProfilerInfo. It lifts the process
 * information and the configuration ID out of the nested profiler info. This lets
 * RunningProfilersResult sort directly on these records by hostname, PID, start time or
 * configuration ID. The accessors repeat each component only to attach the JSON and nullability
 * annotations.
 */
package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.profiler.EProfilerHealth;
import com.melnevo.service.admin.profiler.EProfilerStatus;
import com.melnevo.index.admin.profiler.ProcessInformation;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;

import java.io.Serializable;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public record RunningProfilerInfoDTO(@JsonProperty UUID profilerId, @JsonProperty ProcessInformation processInformation,
                                     @JsonProperty String configurationId, @JsonProperty long lastHeartbeatTimestamp,
                                     @JsonProperty EProfilerStatus status, @JsonProperty EProfilerHealth health,
                                     @JsonProperty @Nullable String failureMessage) implements
        Serializable {

    @JsonCreator
    public RunningProfilerInfoDTO {
    }

    public RunningProfilerInfoDTO(RunningProfilerInfo indexValue) {
        // Reads profilerInfo() twice: once for its process information and once for the
        // configuration ID under its profiler configuration. The status comes from getStatus(),
        // and the failure message may be null.
        this(indexValue.id(), indexValue.profilerInfo().processInformation(),
                indexValue.profilerInfo().profilerConfiguration().configurationId(),
                indexValue.lastHeartbeatTimestamp(), indexValue.getStatus(), indexValue.health(),
                indexValue.failureMessage());
    }

    @JsonProperty
    @Override
    public UUID profilerId() {
        return profilerId;
    }

    @JsonProperty
    @Override
    public ProcessInformation processInformation() {
        return processInformation;
    }

    @JsonProperty
    @Override
    public String configurationId() {
        return configurationId;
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

    /**
     * The only component marked as possibly null; RunningProfilersResult offers no sorting by it.
     */
    @JsonProperty
    @Nullable
    @Override
    public String failureMessage() {
        return failureMessage;
    }
}
