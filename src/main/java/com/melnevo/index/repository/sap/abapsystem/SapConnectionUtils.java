/*
 * Builds one status entry per configured SAP connection. getConnectionStates reads all ABAP system
 * descriptions from the server options and reduces each one to three flags: fetch from the SAP
 * system, SNC, and asynchronous full synchronization. It keys these by option selector. For each
 * key it then joins the stored SAP version, the scheduled asynchronous export time and the last
 * full-sync completion time into a SapConnectionState. The class is used only through its static
 * method, because the private constructor throws.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapFullSyncCompletionIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapExport;
import com.melnevo.index.repository.sap.abapsystem.importer.AsynchronousAbapExportIndex;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

public final class SapConnectionUtils {

	private SapConnectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** @return Metadata for all configured SAP connections. */
	public static List<SapConnectionState> getConnectionStates(ServerOptionIndex serverOptionIndex, SapVersionIndex sapVersionIndex,
			AsynchronousAbapExportIndex asynchronousAbapExportIndex, AbapFullSyncCompletionIndex abapFullSyncCompletionIndex) throws StorageException {
		var sapConnectionConfigIdsToEnablementStates = getConnectionInfosByConfigId(serverOptionIndex);
		// With no configured connection, the version index is never queried and an immutable empty
		// list is returned.
		if (sapConnectionConfigIdsToEnablementStates.isEmpty()) {
			return List.of();
		}

		var sapConnectionsAndStates = new ArrayList<SapConnectionState>();
		Map<String, SapVersion> sapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();

		// The map is a TreeMap, so the states come out ordered by connection config id.
		for (var entry : sapConnectionConfigIdsToEnablementStates.entrySet()) {
			sapConnectionsAndStates.add(createConnectionState(entry, sapConnectionConfigIdsToVersions, asynchronousAbapExportIndex, abapFullSyncCompletionIndex));
		}

		return sapConnectionsAndStates;
	}

	/**
	 * Keys each description by the selector part of its option key. If two keys share a selector,
	 * the merge function keeps the later value, so only one entry survives.
	 */
	private static Map<String, SapSystemConnectionInfos> getConnectionInfosByConfigId(ServerOptionIndex serverOptionIndex) throws StorageException {
		return AbapSystemDescription.getAllInstances(serverOptionIndex)
			.entrySet().stream()
			.collect(Collectors.toMap(
				entry -> OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond(),
				entry -> new SapSystemConnectionInfos(
					entry.getValue().fetchFromSapSystem,
					entry.getValue().isSncEnabled,
					entry.getValue().executeFullSynchronizationAsynchronously),
				(infos, newValue) -> newValue,
				TreeMap::new));
	}

	private static SapConnectionState createConnectionState(Map.Entry<String, SapSystemConnectionInfos> entry,
			Map<String, SapVersion> sapConnectionConfigIdsToVersions, AsynchronousAbapExportIndex asynchronousAbapExportIndex,
			AbapFullSyncCompletionIndex abapFullSyncCompletionIndex) throws StorageException {
		String sapConnectionConfigId = entry.getKey();
		boolean connectionState = entry.getValue().sapConnectionEnabled;
		boolean sncEnabled = entry.getValue().sncEnabled;
		boolean asyncExportEnabled = entry.getValue().asyncExportEnabled;
		AsynchronousAbapExport scheduledExport = asynchronousAbapExportIndex.getScheduledExportFor(sapConnectionConfigId);
		// A connection without a scheduled export gets a null schedule time instead of failing.
		Instant asyncExportScheduleTime = scheduledExport != null ? scheduledExport.scheduleTime : null;
		Instant lastFullSyncCompletionTime = abapFullSyncCompletionIndex.getCompletionTime(sapConnectionConfigId);

		// A connection with no stored version yet reports "no data" for both the connector and the
		// ABAP version. It still carries its flags and times.
		if (!sapConnectionConfigIdsToVersions.containsKey(sapConnectionConfigId)) {
			return new SapConnectionState(sapConnectionConfigId, "no data", "no data", connectionState, sncEnabled,
					asyncExportEnabled, asyncExportScheduleTime, lastFullSyncCompletionTime);
		}

		SapVersion sapVersion = sapConnectionConfigIdsToVersions.get(sapConnectionConfigId);
		String abapVersion = sapVersion.getBasisVersion();
		// When the basis version is the literal "unknown", the application server version is
		// reported in its place.
		if (Objects.equals(abapVersion, "unknown")) {
			abapVersion = sapVersion.getApplicationServerVersion();
		}

		return new SapConnectionState(
				sapConnectionConfigId,
				sapVersion.getConnectorVersion(),
				abapVersion,
				connectionState,
				sncEnabled,
				asyncExportEnabled,
				asyncExportScheduleTime,
				lastFullSyncCompletionTime
		);
	}

	/**
	 * sapConnectionEnabled holds fetchFromSapSystem, and asyncExportEnabled holds
	 * executeFullSynchronizationAsynchronously from the description.
	 */
	private record SapSystemConnectionInfos(boolean sapConnectionEnabled, boolean sncEnabled,
											boolean asyncExportEnabled) {
	}

}
