/*
 * Runs a server-wide consistency check on the delete-partitions-without-new-uploads flag of
 * artifact store connectors. validate keeps only artifact store descriptors and returns early when
 * there is nothing to compare. It then splits them by the flag into a ConnectorsByDeletionSetting
 * record. Without the external backend, the two groups are compared with each other. With it, each
 * non-empty group is compared with the flag value derived from the project IDs. The first mismatch
 * found is thrown as a ConnectorValidationException naming the offending connector identifiers.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.IConnectorDescriptorConsistencyValidator;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

/**
 * Checks that all {@link ArtifactStoreRepositoryConnectorDescriptorBase
 * Artifact Store connectors} of a server have the
 * {@link ArtifactStoreRepositoryConnectorDescriptorBase#deletePartitionsWithoutNewUploads}
 * option set to the same value. If connectors have different settings, an
 * exception is thrown. <br>
 * <br>
 * Additionally, if the external storage backend is used, it checks that the
 * configured connectors have settings that match the partition deletion
 * behavior configured for that backend.
 */
public enum DeletePartitionsWithoutUploadsConnectorConsistencyChecker
		implements IConnectorDescriptorConsistencyValidator {
	/**
	 * The only constant, so every caller shares one instance; it holds no fields, so repeated
	 * validate calls do not affect each other.
	 */
	INSTANCE;

	public static DeletePartitionsWithoutUploadsConnectorConsistencyChecker getInstance() {
		return INSTANCE;
	}

	/**
	 * The given connectors are the currently configured connectors for this
	 * Melnevo Instance.
	 *
	 * @throws ConnectorValidationException when connectors are configured in an
	 *                                      inconsistent way
	 */
	@Override
	public void validate(
			List<ConnectorDescriptorBase> connectors,
			boolean usesExternalStorageBackend,
			List<PublicProjectId> projectIds
	) throws ConnectorValidationException {
		// Non-artifact-store descriptors are dropped here and play no part in any later check.
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> relevantConnectors = filterArtifactStoreConnectors(
				connectors);
		// Returning here avoids building groups when no check can fail, e.g. a lone connector on a
		// local backend.
		if (validationCanBeSkipped(relevantConnectors, usesExternalStorageBackend)) {
			return;
		}

		// The grouping is built once and shared by both validation paths below.
		ConnectorsByDeletionSetting connectorGroups = groupConnectorsByDeletionSetting(relevantConnectors);
		// The external-backend path runs even for a single connector, because that connector can
		// still disagree with the backend setting.
		if (usesExternalStorageBackend) {
			validateConnectorsWithExternalBackend(connectorGroups, projectIds);
		} else {
			validateConnectors(connectorGroups);
		}
	}

	/**
	 * Examples: no connectors gives true whatever the backend; one connector without the external
	 * backend gives true; one connector with it gives false, so it is checked against the backend.
	 */
	private static boolean validationCanBeSkipped(
			List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> connectors, boolean usesExternalStorageBackend
	) {
		if (connectors.isEmpty()) {
			return true;
		}
		return connectors.size() == 1 && !usesExternalStorageBackend;
	}

	private static ConnectorsByDeletionSetting groupConnectorsByDeletionSetting(
			List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> connectors
	) {
		// partitioningBy always creates both the true and the false key, so the two get calls
		// below never return null; an unused side is an empty list.
		Map<Boolean, List<ArtifactStoreRepositoryConnectorDescriptorBase<?>>> connectorsGroupedByDeletionSetting = connectors
				.stream()
				.collect(Collectors.partitioningBy(
						connector -> connector.deletePartitionsWithoutNewUploads
				));

		// Argument order matters: the true list is the delete group and the false list is the keep
		// group.
		return new ConnectorsByDeletionSetting(
				connectorsGroupedByDeletionSetting.get(true),
				connectorsGroupedByDeletionSetting.get(false)
		);
	}

	private static void validateConnectors(ConnectorsByDeletionSetting connectorGroups)
			throws ConnectorValidationException {
		// Throws only when both groups are non-empty; a single group, all true or all false,
		// passes.
		if (connectorGroups.hasInconsistentSettings()) {
			throw new ConnectorValidationException(("Inconsistent connector configuration detected. The following connectors have " +
					"the option '%s' enabled: %s. " +
					"However, for the following connectors it is disabled: %s. " +
					"To avoid unexpected behavior, please ensure that this option is set consistently " +
					"over all connectors.")
					.formatted(
							"Delete Partitions Without New Uploads",
							extractIdentifiers(connectorGroups.deleteOldPartitionsConnectors()),
							extractIdentifiers(connectorGroups.keepOldPartitionsConnectors())
					));
		}
	}

	private static void validateConnectorsWithExternalBackend(
			ConnectorsByDeletionSetting connectorGroups, List<PublicProjectId> publicProjectIds
	) throws ConnectorValidationException {
		// The backend's behaviour is not read from any connector but computed from the project
		// IDs, so connectors are measured against a fixed value.
		boolean externalBackendDeletesPartitions = ArtifactStoreRepositoryConnectorDescriptorBase.determineDeletePartitionsWithoutUploadsForExternalStorageBackend(
				publicProjectIds);

		// Example: the backend keeps partitions and one connector deletes them, so this throws
		// before the keep group is looked at.
		if (connectorGroups.hasDeleteOldPartitionsConnectors() && !externalBackendDeletesPartitions) {
			throw new ConnectorValidationException(("Inconsistent connector configuration detected. The following connectors have " +
					"the option '%s' enabled: %s. " +
					"However, the external storage backend is configured to _preserve_ partitions without " +
					"new uploads (configurable via JVM options). " +
					"To avoid unexpected behavior, please ensure that this option is set consistently " +
					"over all connectors.")
					.formatted(
							"Delete Partitions Without New Uploads",
							extractIdentifiers(connectorGroups.deleteOldPartitionsConnectors())
					));
		}

		// Reached only if the first check passed. Example: the backend deletes, and connectors a
		// and b keep partitions, so the message lists "a, b".
		if (connectorGroups.hasKeepOldPartitionsConnectors() && externalBackendDeletesPartitions) {
			throw new ConnectorValidationException(("Inconsistent connector configuration detected. The following connectors have " +
					"the option '%s' disabled: %s. " +
					"However, the external storage backend is configured to _delete_ partitions without " +
					"new uploads (configurable via JVM options). " +
					"To avoid unexpected behavior, please ensure that this option is set consistently " +
					"over all connectors.")
					.formatted(
							"Delete Partitions Without New Uploads",
							extractIdentifiers(connectorGroups.keepOldPartitionsConnectors())
					));
		}
	}

	/**
	 * The two lists are disjoint, and together they hold every connector that survived the filter.
	 */
	private record ConnectorsByDeletionSetting(
			List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> deleteOldPartitionsConnectors,
			List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> keepOldPartitionsConnectors
	) {
		/**
		 * Mixed settings means at least one connector on each side.
		 */
		boolean hasInconsistentSettings() {
			return hasDeleteOldPartitionsConnectors() && hasKeepOldPartitionsConnectors();
		}

		boolean hasDeleteOldPartitionsConnectors() {
			return !deleteOldPartitionsConnectors.isEmpty();
		}

		boolean hasKeepOldPartitionsConnectors() {
			return !keepOldPartitionsConnectors.isEmpty();
		}
	}

	/**
	 * Uses an instanceof check, so subclasses of the artifact store descriptor are included; input
	 * order is kept.
	 */
	private static @NonNull List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> filterArtifactStoreConnectors(
			List<ConnectorDescriptorBase> connectors
	) {
		List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> relevantConnectors = new ArrayList<>();
		for (ConnectorDescriptorBase connector : connectors) {
			if (connector instanceof ArtifactStoreRepositoryConnectorDescriptorBase) {
				relevantConnectors.add((ArtifactStoreRepositoryConnectorDescriptorBase<?>) connector);
			}
		}
		return relevantConnectors;
	}

	/**
	 * Joins the connector identifiers in list order with ", ", e.g. [x, y] gives "x, y"; an empty
	 * list gives an empty string.
	 */
	private static String extractIdentifiers(List<ArtifactStoreRepositoryConnectorDescriptorBase<?>> connectors) {
		return String.join(
				", ",
				CollectionUtils.map(connectors, RepositoryConnectorDescriptorBase::getConnectorIdentifier)
		);
	}
}
