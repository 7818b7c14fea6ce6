package com.melnevo.index.repository.sap.abapsystem;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The state of a configured SAP connection as shown to administrators.
 *
 * @param sapConnectionConfigId       the id of the connection's configuration
 * @param connectorVersion            the version of Melnevo's connector in the SAP system
 * @param abapVersion                 the ABAP version of the SAP system
 * @param connectionEnabled           whether Melnevo fetches exports from the system
 * @param sncEnabled                  whether Secure Network Communication is used
 * @param asyncExportEnabled          whether full exports run as background jobs
 * @param asyncExportScheduleTime     when the pending background export was scheduled, if any
 * @param lastFullSyncCompletionTime  when the last full synchronization completed, if ever
 */
public record SapConnectionState(@JsonProperty String sapConnectionConfigId, @JsonProperty String connectorVersion,
		@JsonProperty String abapVersion, @JsonProperty boolean connectionEnabled, @JsonProperty boolean sncEnabled,
		@JsonProperty boolean asyncExportEnabled, @JsonProperty @Nullable Instant asyncExportScheduleTime,
		@JsonProperty @Nullable Instant lastFullSyncCompletionTime) {
}
