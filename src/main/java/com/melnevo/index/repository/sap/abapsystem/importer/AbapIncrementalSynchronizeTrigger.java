package com.melnevo.index.repository.sap.abapsystem.importer;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.importer.SapConnectionStatusIndex.ESapConnectionState;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.JcoDestinationDataProvider;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;

/**
 * Synchronizes the local Git repository of an SAP connection with the SAP system: fetches an export of the objects
 * changed since the last export (if the connection fetches from the system) and imports all exports waiting in the
 * working directory, e.g. uploaded ones. Scheduled by the polling schedule of the {@link AbapSystemDescription} or on
 * demand, with the id of the option as parameter.
 */
public class AbapIncrementalSynchronizeTrigger extends OptionScheduledTriggerBase {

	@Override
	public void execute() throws Exception {
		if (AbapTriggerUtils.isInMaintenanceMode(indexLayer)) {
			getLogger().info("Skipping SAP synchronization as Melnevo is in maintenance mode.");
			return;
		}
		String configurationId = getConfigurationId();
		AbapSystemDescription description = getTriggeringOption(AbapSystemDescription.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		SapConnectionStatusPersister statusPersister = new SapConnectionStatusPersister(
				globalStorageSystem.openGlobalIndex(SapConnectionStatusIndex.class), configurationId);
		AbapRepositoryUpdater updater = new AbapRepositoryUpdater(configurationId, getUpdateMode() != EUpdateMode.INCREMENT,
				serverOptionIndex, globalStorageSystem, indexLayer);

		if (description.fetchFromSapSystem) {
			try {
				fetchFromSapSystem(configurationId, description, updater, serverOptionIndex);
			} catch (SolmeRioException e) {
				statusPersister.setStatus(ESapConnectionState.ERROR,
						"Fetching from SAP system " + configurationId + " failed: " + e.getMessage());
				getLogger().error("Fetching from SAP system {} failed: {}", configurationId, e.getMessage(), e);
			}
		}

		UpdateResult result = updater.updateRepository(statusPersister);
		if (result.getSapVersion().isPresent()) {
			globalStorageSystem.openGlobalIndex(SapVersionIndex.class).setVersion(configurationId,
					result.getSapVersion().get());
		}
		if (result.isFullExportProcessed()) {
			globalStorageSystem.openGlobalIndex(AbapFullSyncCompletionIndex.class).setCompletionTime(configurationId,
					Instant.now());
		}
	}

	/** Returns the kind of export this trigger fetches. */
	protected EUpdateMode getUpdateMode() {
		return EUpdateMode.INCREMENT;
	}

	/** Returns the id of the SAP connection, the selector of the option id the trigger was scheduled with. */
	protected String getConfigurationId() {
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}

	/**
	 * Fetches an export from the SAP system and stores it in the working directory of the updater, where the import
	 * picks it up.
	 */
	protected void fetchFromSapSystem(String configurationId, AbapSystemDescription description,
			AbapRepositoryUpdater updater, ServerOptionIndex serverOptionIndex) throws Exception {
		String destination = defineDestination(configurationId, description, serverOptionIndex);
		EUpdateMode updateMode = getUpdateMode();
		Pair<byte[], String> zipAndLog = JcoUtils.export(destination, updateMode.getZipFileNameSuffix(),
				createExportSettings(description, updateMode));
		getLogger().info("Export of SAP system {}: {}", configurationId, zipAndLog.getSecond());
		updater.saveWorkingFile(zipAndLog.getFirst(), updateMode);
	}

	/**
	 * Defines the JCo destination of the SAP connection and returns its name.
	 *
	 * @throws SolmeRioException if the JCo library is not available
	 */
	protected static String defineDestination(String configurationId, AbapSystemDescription description,
			ServerOptionIndex serverOptionIndex) throws SolmeRioException {
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			throw new SolmeRioException("The SAP JCo library is not loaded, so only uploaded exports are imported.");
		}
		GlobalSapSystemConnectionOption globalOption = ServerOptionRegistry.getInstance().getOption("server",
				GlobalSapSystemConnectionOption.OPTION_ID, null, GlobalSapSystemConnectionOption.class,
				serverOptionIndex);
		if (globalOption == null) {
			globalOption = new GlobalSapSystemConnectionOption();
		}
		try {
			JcoDestinationDataProvider.getInstance().setPropertiesFromSystemDescription(configurationId, description,
					globalOption);
		} catch (SapSystemCommunicationException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
		return configurationId;
	}

	/** Returns the settings of the export, taken from the connection, as JSON. */
	protected static String createExportSettings(AbapSystemDescription description, EUpdateMode updateMode) {
		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("includeDefaultCustomNamespace", description.includeDefaultCustomNamespace);
		settings.put("additionalCustomNamespaces", description.addtionalCustomNamespaces);
		settings.put("codeInspectorVariantName", description.codeInspectorVariantName);
		settings.put("codeInspectorVariantUser", description.codeInspectorVariantUser);
		settings.put("codeInspectorInclude", description.codeInspectorInclude);
		settings.put("codeInspectorExclude", description.codeInspectorExclude);
		settings.put("includeDdicObjects", description.includeDdicObjects);
		settings.put("includeModifications", description.includeModifications);
		settings.put("includeBwObjects", description.includeBwObjects);
		settings.put("includePathsForAllObjects", description.includePathsForAllObjects && updateMode != EUpdateMode.INCREMENT);
		settings.put("includeTestCoverage", description.isIncludeTestCoverage(updateMode));
		settings.put("clearTestCoverage", description.clearTestCoverage);
		return JsonUtils.serializeToJSON(settings);
	}
}
