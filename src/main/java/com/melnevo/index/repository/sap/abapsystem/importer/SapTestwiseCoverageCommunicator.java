package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.Set;

import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

/**
 * Requests the testwise coverage of manual tests, which users ran in the SAP system of a project, from that SAP
 * system.
 */
public class SapTestwiseCoverageCommunicator {

	private final InternalProjectId projectId;

	private final String executingUser;

	private final IndexLayer indexLayer;

	/** Constructor. */
	public SapTestwiseCoverageCommunicator(InternalProjectId projectId, String executingUser, IndexLayer indexLayer) {
		this.projectId = projectId;
		this.executingUser = executingUser;
		this.indexLayer = indexLayer;
	}

	/**
	 * Returns the testwise coverage report of the test with the given key (or the status message "Coverage report not
	 * yet generated." while the SAP system still computes it) and the log of the SAP system.
	 *
	 * @throws SolmeRioException if the project has no SAP connection or the SAP system cannot be called
	 */
	public Pair<String, String> getCoverageReportWithLog(String testKey) throws SolmeRioException {
		Set<String> configurationIds = AbapProjectUtils.resolveSapConfigurationIdsForProject(
				indexLayer.openGlobalIndex(ExternalAccountIndex.class), indexLayer.openMetaIndex(projectId));
		if (configurationIds.isEmpty()) {
			throw new SolmeRioException("Project " + projectId + " has no SAP connection to request coverage from.");
		}
		String configurationId = CollectionUtils.sort(configurationIds).getFirst();
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
				serverOptionIndex);
		if (description == null) {
			throw new SolmeRioException("SAP connection " + configurationId + " of project " + projectId
					+ " does not exist.");
		}
		String destination = AbapIncrementalSynchronizeTrigger.defineDestination(configurationId, description,
				serverOptionIndex);
		return JcoUtils.getTestwiseCoverage(destination, testKey, executingUser);
	}
}
