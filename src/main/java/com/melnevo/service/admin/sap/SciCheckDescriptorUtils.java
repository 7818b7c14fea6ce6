package com.melnevo.service.admin.sap;

import com.melnevo.core.accounts.ExternalAccountIndex;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersion;
import com.melnevo.index.repository.sap.abapsystem.importer.SapVersionIndex;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for SCI check descriptors
 */
public final class SciCheckDescriptorUtils {

	/**
	 * Builds the location where the SCI check descriptions are stored, using the given SAP connection config and the
	 * server option index.
	 */
	public static CanonicalFile buildCheckDescriptionsLocation(String sapConnectionConfig,
															   ServerOptionIndex index) throws StorageException {
		return AbapRepositoryUtil.buildRepositoryLocation(sapConnectionConfig, "check-descriptions", index);
	}

	/**
	 * Given a project and an indexLayer, returns the ID of the connected SAP system configuration of the project with
	 * the most recent {@link SapVersion}.
	 */
	public static Optional<String> getSapConnectionWithMostRecentAbapVersion(String project,
																			 IndexLayer indexLayer) throws StorageException {
		// Only configuration IDs linked to this project are considered; an ID with no matching
		// system description is skipped entirely.
		Set<String> sapConnectionConfigIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalAccountIndex.class), indexLayer.openMetaIndex(IProjectId.getInstance(project)));

		SapVersionIndex sapVersionIndex = indexLayer.openGlobalIndex(SapVersionIndex.class);
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);

		// Keys are reduced to their last "/" segment so they match the plain connection IDs used
		// elsewhere. Collectors.toMap throws IllegalStateException if two keys share the same last
		// segment.
		Map<String, Boolean> sapConnectionConfigIdsToDescriptions = AbapSystemDescription.getAllInstances(serverOptionIndex)
				.entrySet().stream()
				.collect(Collectors.toMap(
						entry -> StringUtils.getLastPart(entry.getKey(), "/"),
						entry -> entry.getValue().fetchFromSapSystem
				));
		Map<String, SapVersion> allSapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();
		Map<String, SapSystemVersionAndConnectionState> result = new HashMap<>();

		for (String sapConnectionConfigId : sapConnectionConfigIds) {
			if (sapConnectionConfigIdsToDescriptions.containsKey(sapConnectionConfigId)) {
				// The flag is fetchFromSapSystem, which serves as the "connected" state used to
				// filter candidates later.
				boolean connected = sapConnectionConfigIdsToDescriptions.get(sapConnectionConfigId);
				// When no version is recorded for this connection, the default version is
				// substituted, as in the overload below.
				SapVersion sapVersion = allSapConnectionConfigIdsToVersions.getOrDefault(sapConnectionConfigId,
						SapVersion.getDefaultVersion());

				SapSystemVersionAndConnectionState versionAndConnectionState = new SapSystemVersionAndConnectionState(sapVersion, connected);

				result.put(sapConnectionConfigId, versionAndConnectionState);
			}
		}

		// Returns empty if no matching configuration is connected.
		return sortAndGetSapSystemWithMostRecentAbapVersion(result);
	}

	/**
	 * Given a sap version index and server option index, returns the ID of the connected SAP system with the most recent
	 * {@link SapVersion}. Systems without a known version are treated as having the default version.
	 */
	public static Optional<String> getSapConnectionWithMostRecentAbapVersion(SapVersionIndex sapVersionIndex, ServerOptionIndex serverOptionIndex) throws StorageException {
		// Same key reduction as in the project-based overload, with the same failure on duplicate
		// last segments.
		Map<String, Boolean> sapConnectionConfigIdsToDescriptions = AbapSystemDescription.getAllInstances(serverOptionIndex)
				.entrySet().stream()
				.collect(Collectors.toMap(
						entry -> StringUtils.getLastPart(entry.getKey(), "/"),
						entry -> entry.getValue().fetchFromSapSystem
				));

		Map<String, SapSystemVersionAndConnectionState> result = new HashMap<>();
		Map<String, SapVersion> sapConnectionConfigIdsToVersions = sapVersionIndex.getVersionsByConnectionId();

		// Every described system is a candidate here, not only those linked to a project.
		for (Map.Entry<String, Boolean> entry : sapConnectionConfigIdsToDescriptions.entrySet()) {
			String sapConnectionConfigId = entry.getKey();
			boolean connected = entry.getValue();

			if (sapConnectionConfigIdsToVersions.containsKey(sapConnectionConfigId)) {
				SapVersion sapVersion = sapConnectionConfigIdsToVersions.get(sapConnectionConfigId);

				SapSystemVersionAndConnectionState versionAndConnectionState = new SapSystemVersionAndConnectionState(sapVersion, connected);

				result.put(sapConnectionConfigId, versionAndConnectionState);

			} else {
				// A system with no stored version still competes, using the default version, so it
				// can win when no connected system has a known version.
				result.put(sapConnectionConfigId, new SapSystemVersionAndConnectionState(SapVersion.getDefaultVersion(), connected));
			}
		}

		return sortAndGetSapSystemWithMostRecentAbapVersion(result);
	}

	/**
	 * Given a map of SAP config ids to version and connection state, returns the SAP ID with the most recent connected {@link SapVersion}
	 */
	static Optional<String> sortAndGetSapSystemWithMostRecentAbapVersion(Map<String, SapSystemVersionAndConnectionState> sapConnectionConfigIdsToVersions) {
		// Systems that are not connected are dropped before comparison. On equal basis versions,
		// which entry wins depends on HashMap iteration order.
		Optional<Map.Entry<String, SapSystemVersionAndConnectionState>> mostRecentSapSystem = sapConnectionConfigIdsToVersions.entrySet().stream()
				.filter(entry -> entry.getValue().connected)
				.max(Map.Entry.comparingByValue(Comparator.comparing(v -> v.sapVersion().getBasisVersion())));

		return mostRecentSapSystem.map(Map.Entry::getKey);
	}

	/**
	 * Returns true if SCI results for the given SCI check ID offer self-explanatory messages.
	 */
	public static boolean checkOffersSelfExplanatoryMessages(String sciCheck) {
		// Matching is by prefix, so any check ID that starts with one of these names qualifies.
		return isExtendedCheck(sciCheck)
				|| isSegregationOfDutiesCheck(sciCheck)
				|| isCompoundingConsistencyCheck(sciCheck)
				|| isServiceAdaptationDefinitionLangCheck(sciCheck);
	}

	private static boolean isExtendedCheck(String sciCheck) {
		return sciCheck.startsWith("EXTENDED_CHECK");
	}

	private static boolean isSegregationOfDutiesCheck(String sciCheck) {
		return sciCheck.startsWith("SOD1") || sciCheck.startsWith("SOD2");
	}

	private static boolean isCompoundingConsistencyCheck(String sciCheck) {
		return sciCheck.startsWith("COMP_PROCS_CONS");
	}

	private static boolean isServiceAdaptationDefinitionLangCheck(String sciCheck) {
		return sciCheck.startsWith("CL_CI_SADL_VOCAN_4ATC");
	}


	/**
	 * A record to store the SAP version and connection status of a single SAP connection configuration.
	 */
	record SapSystemVersionAndConnectionState(SapVersion sapVersion, boolean connected) {

	}

	private SciCheckDescriptorUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
