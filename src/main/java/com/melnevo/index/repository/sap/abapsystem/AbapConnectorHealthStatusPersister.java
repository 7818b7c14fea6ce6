package com.melnevo.index.repository.sap.abapsystem;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Sets the connector health status every time Melnevo receives a notification from the ABAP system via the webhook.
 * The ABAP system is associated with one or more projects and each project may have multiple Git connectors configured.
 * The ABAP system is referenced in the Git connectors either directly via the "SAP connection" option
 * or indirectly via the "Path suffix" option.
 * The entire process for determining the health can be broken down into the following steps:
 * <ul>
 *     <li>
 *         Find all projects that are attached to the ABAP System.
 *     </li>
 *     <li>
 *         Find all repository connectors in each project that use the ABAP system.
 *     </li>
 *     <li>
 *         For each affected repository connector, set the status.
 *     </li>
 * </ul>
 */
public class AbapConnectorHealthStatusPersister {

	/**
	 * A webhook is called every time the ABAP system is updated.
	 * The status of the affected connector will be set to <code>eStatus</code>.
	 */
	public static void setConnectionStatus(IndexLayer indexLayer, String sapSystemNameFromAbapTrigger,
	                                       ProjectConnectorStatus.EConnectorStatus eStatus, String message)
			throws StorageException {
		// Maps each project to the identifiers of its connectors that reference the SAP system; a
		// project may map to several connectors.
		Multimap<PublicProjectId, String> projectConnectorIds = getProjectConnectorsUsingSapSystem(indexLayer, sapSystemNameFromAbapTrigger);
		// Returns early when no project uses this SAP system, so no project index is opened.
		if (projectConnectorIds.isEmpty()) {
			return;
		}

		for (PublicProjectId publicProjectId : projectConnectorIds.keySet()) {
			ProjectConnectorStatusIndex projectConnectorStatusIndex =
					indexLayer.openProjectIndex(publicProjectId, ProjectConnectorStatusIndex.class, null);
			// We are not sure if any operation on the underlying Map serving as the storage backend of the ProjectConnectorStatusIndex
			// might modify it, therefore we copy the connector IDs and iterate over the copy.
			List<String> repositoryConnectorIds = new ArrayList<>(projectConnectorIds.get(publicProjectId));
			for (String repositoryConnectorId : repositoryConnectorIds) {
				ProjectConnectorStatus currentConnectorStatus = prepareCurrentConnectorStatus(eStatus, message,
						projectConnectorStatusIndex, repositoryConnectorId);
				projectConnectorStatusIndex.setStatus(currentConnectorStatus);
			}
		}
	}

	/**
	 * Builds the new status with lastAttempt set to now. HEALTHY sets lastSuccess to the same
	 * time; any other status keeps the stored lastSuccess, or 0 when no status was stored for the
	 * connector.
	 */
	private static ProjectConnectorStatus prepareCurrentConnectorStatus(
			ProjectConnectorStatus.EConnectorStatus eStatus, String message,
			ProjectConnectorStatusIndex projectConnectorStatusIndex,
			String repositoryConnectorId) throws StorageException {
		Long lastSuccess = 0L;
		Long lastAttempt = System.currentTimeMillis();
		if (eStatus == ProjectConnectorStatus.EConnectorStatus.HEALTHY) {
			lastSuccess = lastAttempt;
		} else {
			// Keep the value we set last time around for the last successful update.
			ProjectConnectorStatus previousConnectorStatus = projectConnectorStatusIndex.getStatus(repositoryConnectorId);
			if (previousConnectorStatus != null) {
				lastSuccess = previousConnectorStatus.getLastSuccess();
			}
		}
		return new ProjectConnectorStatus(repositoryConnectorId, eStatus, lastSuccess, lastAttempt, message);
	}

	private static Multimap<PublicProjectId, String> getProjectConnectorsUsingSapSystem(IndexLayer indexLayer,
	                                                                                    String sapSystemNameFromAbapTrigger)
			throws StorageException {
		Multimap<PublicProjectId, String> connectorIds = ArrayListMultimap.create();
		// Get all the project ids for which sapSystemNameFromAbapTrigger is used.
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// Only ABAP_GIT and GIT connectors can reference the SAP system.
		EnumSet<ERepositoryConnector> abapConnectorTypes = EnumSet.of(ERepositoryConnector.ABAP_GIT, ERepositoryConnector.GIT);
		// Projects without a configuration are skipped instead of failing the whole update.
		for (PublicProjectId publicProjectId : projectIndex.getAllPrimaryPublicProjectIds()) {
			ProjectConfiguration projectConfiguration =
					ProjectConfigurationUtils.getProjectConfiguration(publicProjectId, indexLayer);
			if (projectConfiguration == null) {
				continue;
			}
			// Find all the connectors in the project that use the ABAP system.
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				// True when the repository type is absent or is not one of the types above, so
				// despite its name such connectors are skipped.
				boolean isAbapConnector = connectorConfiguration.getRepositoryType().filter(abapConnectorTypes::contains).isEmpty();
				if (isAbapConnector) {
					// We only want to consider ABAP connectors.
					continue;
				}

				// The path suffix form is the system name followed by "/git"; for system "ABC" it
				// must equal "ABC/git".
				String gitConnectorPathSuffix = sapSystemNameFromAbapTrigger + "/git";
				if (sapSystemNameFromAbapTrigger.equals(connectorConfiguration.getOptionValue("SAP connection")) ||
						gitConnectorPathSuffix.equals(connectorConfiguration.getOptionValue("Path suffix"))) {
					connectorIds.put(publicProjectId, connectorConfiguration.getIdentifier());
				}
			}
		}
		return connectorIds;
	}

}
