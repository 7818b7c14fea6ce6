package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration;
import com.melnevo.index.migration.ProjectVersion30GranularityToStartDateMigration;
import com.melnevo.index.migration.ProjectVersion31BitbucketServerVotingOption;
import com.melnevo.index.migration.ProjectVersion32PolarionConnectorStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration;
import com.melnevo.index.migration.ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism;
import com.melnevo.index.migration.ProjectVersion36GerritConnectorCookiesOptionMigration;
import com.melnevo.index.migration.ProjectVersion37NonBranchedModeMigration;
import com.melnevo.index.migration.ProjectVersion38SkipVotingOptionMigration;
import com.melnevo.index.migration.ProjectVersion39IssueDefaultValue;
import com.melnevo.index.migration.ProjectVersion42TestGapIntegrationOptionsMigration;
import com.melnevo.index.migration.ProjectVersion43IssueTrackerStartTimestampMigration;
import com.melnevo.index.migration.ProjectVersion44CodeScopeMigration;
import com.melnevo.index.migration.ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption;
import com.melnevo.index.migration.ProjectVersion46ABAPDefaultPartitionPatternMigration;
import com.melnevo.index.migration.ProjectVersion47NormalizeRepositoryName;
import com.melnevo.index.migration.ProjectVersion48RenameBitbucketServerCommentMechanismOptions;
import com.melnevo.index.migration.ProjectVersion49RenameBitbucketServerToDataCenter;
import com.melnevo.index.migration.ProjectVersion50RemoveExternalStorageConnectors;
import com.melnevo.index.migration.ProjectVersion51RemoveUnsupportedConnectorOptions;
import com.melnevo.index.migration.ProjectVersion52AddTgaBranchConfig;
import com.melnevo.index.migration.ProjectVersion54AddProperties;
import com.melnevo.index.migration.ProjectVersion55AddBranchingConfigurationMigration;
import com.melnevo.index.migration.ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions;
import com.melnevo.migration.impl.project_configuration.shared.ReportFormatDeletion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Enumerates the different versions of project configuration files. Each constant defines its own migration
 *
 * @see IJsonFileVersion
 */
@IndexValueClass
public enum EProjectConfigurationVersion implements IJsonFileVersion<Void>, MetaIndex.IMetaIndexEntry {

	/** Extension instances in the project configuration */
	PROJECT_CONFIGURATION_VERSION_28 {
		// Oldest known version; no migration into it exists, so asking for one is an error.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) {
			throw new UnsupportedOperationException();
		}
	},

	/** Added fields description, acceptanceCriteria and notification for issue connectors of Azure DevOps */
	PROJECT_CONFIGURATION_VERSION_29 {
		// Each constant's migrator turns a configuration of the previous version into this
		// version.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			// Runs the migration right away and wraps the finished JSON; serialization failures
			// become MigrationException so callers handle a single exception type.
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion29AzureDevOpsMoreWorkItemLinksMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Renamed the `datacenterGranularity` in the SVN connector and `continuousClonerFetchFrequency`field in CVS
	 * connector to `startDate`. Set `initiallyIgnoreHistory` to `initiallyIgnoreHistory == false` for CVS connectors
	 */
	PROJECT_CONFIGURATION_VERSION_30 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion30GranularityToStartDateMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Introduces voting options in Bitbucket. */
	PROJECT_CONFIGURATION_VERSION_31 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion31BitbucketServerVotingOption.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Rename the `continuousClonerFetchFrequency` field in Polarion connector to `startDate`. */
	PROJECT_CONFIGURATION_VERSION_32 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion32PolarionConnectorStartTimestampMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/** Remove the `ISTANBUL` report format */
	PROJECT_CONFIGURATION_VERSION_33 {
		// Deletion needs no parsed result, so it returns a migrator object instead of a
		// precomputed one.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) {
			return new ReportFormatDeletion("ISTANBUL");
		}
	},

	/**
	 * Options to ignore updates when no fields changed were introduced in the Polarion connector. Migrated to be `true`
	 * by default
	 */
	PROJECT_CONFIGURATION_VERSION_34 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration
								.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added an option to the BitBucket connector to configure whether merge request comments should be posted to only
	 * the Melnevo PR comment or both the Melnevo PR comment and the BitBucket PR comment.
	 */
	PROJECT_CONFIGURATION_VERSION_35 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion35BitbucketServerMergeRequestAnnotationMechanism.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added an option to Gerrit connectors to configure session cookies for authentication. Default value at the
	 * connector context is {@code null}.
	 */
	PROJECT_CONFIGURATION_VERSION_36 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion36GerritConnectorCookiesOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added an option to disable branch mode for commit connectors. Default value at the connector context is
	 * {@code false}.
	 */
	PROJECT_CONFIGURATION_VERSION_37 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion37NonBranchedModeMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added an option to disable voting (and only annotate). Default value at the connector context is
	 * {@code false}.
	 */
	PROJECT_CONFIGURATION_VERSION_38 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added default value to {@link com.melnevo.jira.JiraIssueTrackerOptions#issueDefaultProjectForBranchCreation}
	 * from Jira connectors and {@link com.melnevo.jira.JiraIssueTrackerOptions#shortBranchPrefix} from
	 * * GitLab/BitBucket Server connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_39 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion39IssueDefaultValue.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Applies the migration of the option to disable voting (see version 38) again.
	 */
	PROJECT_CONFIGURATION_VERSION_40 {
		// Runs the version 38 migration again, so that migration has to give a correct result when
		// applied twice.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion38SkipVotingOptionMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added default value to {@link com.melnevo.jira.JiraIssueTrackerOptions#issueDefaultProjectForBranchCreation}
	 * from Jira connectors and {@link com.melnevo.jira.JiraIssueTrackerOptions#shortBranchPrefix} from
	 * * GitLab/BitBucket Server connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_41 {
		// Runs the version 39 migration again, so that migration has to give a correct result when
		// applied twice.
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion39IssueDefaultValue.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added a boolean {@link TestGapIntegrationOptions} to Gerrit, Gitlab, Azure Devops, Bitbucket DC connectors
	 * including support for on-premise versions. If true it annotates the integration-staging test gaps of pushed MRs to
	 * review based on a Melnevo baseline, if available.
	 */
	PROJECT_CONFIGURATION_VERSION_42 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion42TestGapIntegrationOptionsMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added the possibility to set the start timestamp for all issue trackers. For Azure DevOps and YouTrack issue
	 * trackers, the startDate is set to null instead of the epoch. For all other issue trackers, the prior created at
	 * filter (strategy = CUSTOM_DATE_FILTER, query = createdAt > epoch) is migrated to be based on the first baselined
	 * commit timestamp (strategy = FIRST_ANALYZED_COMMIT, query = createdAt > {@code null}).
	 */
	PROJECT_CONFIGURATION_VERSION_43 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion43IssueTrackerStartTimestampMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added a code scope to filter the commits which are processed by the connector. For SVN and Perforce, the scope
	 * will be `/`, for all other connectors `null`.
	 */
	PROJECT_CONFIGURATION_VERSION_44 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(ProjectVersion44CodeScopeMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added "testing integration", which enables test coverage integration, to all repository connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_45 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion45RepositoryConnectorsAddTestingIntegrationOption.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Migrates the default partition pattern of ABAP connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_46 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion46ABAPDefaultPartitionPatternMigration.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Normalized repository names in connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_47 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion47NormalizeRepositoryName.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Renamed comment mechanism options in DC and Server connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_48 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion48RenameBitbucketServerCommentMechanismOptions.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Renamed Bitbucket Server connector type to Bitbucket Data Center.
	 */
	PROJECT_CONFIGURATION_VERSION_49 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion49RenameBitbucketServerToDataCenter.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Removed external storage connectors.
	 */
	PROJECT_CONFIGURATION_VERSION_50 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion50RemoveExternalStorageConnectors.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Removed unsupported connector options.
	 */
	PROJECT_CONFIGURATION_VERSION_51 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion51RemoveUnsupportedConnectorOptions.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added a TGA-based branch info configuration to all connectors that are TGA compatible.
	 */
	PROJECT_CONFIGURATION_VERSION_52 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				// This migration can also throw JsonProcessingException, which is wrapped in the
				// same way.
				return new JsonMigratorWithKnownResult(
						ProjectVersion52AddTgaBranchConfig.migrate(xmlOrJson));
			} catch (JsonSerializationException | JsonProcessingException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Remove the `SPCOP` report format.
	 */
	PROJECT_CONFIGURATION_VERSION_53 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) {
			return new ReportFormatDeletion("SPCOP");
		}
	},

	/**
	 * Added properties to the project configuration.
	 */
	PROJECT_CONFIGURATION_VERSION_54 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion54AddProperties.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	},

	/**
	 * Added the configurable `branching` strategy to all connectors that are TGA compatible.
	 */
	PROJECT_CONFIGURATION_VERSION_55 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) {
			// Returned as a migrator instance; the work is not done eagerly on xmlOrJson here.
			return new ProjectVersion55AddBranchingConfigurationMigration();
		}
	},

	/**
	 * Renamed certain connector options to make naming consistent and more sensible.
	 */
	PROJECT_CONFIGURATION_VERSION_56 {
		@Override
		public @NonNull IJsonMigrator getMigrator(String xmlOrJson, Void args) throws MigrationException {
			try {
				return new JsonMigratorWithKnownResult(
						ProjectVersion56RenameRepositoryIdentifierAndConnectorOptions.migrate(xmlOrJson));
			} catch (JsonSerializationException e) {
				throw new MigrationException(e);
			}
		}
	};

	/**
	 * Derived from declaration order: a new version must be appended after 56, and constants must
	 * never be reordered or removed.
	 */
	public static final EProjectConfigurationVersion CURRENT_VERSION = EProjectConfigurationVersion
			.values()[EProjectConfigurationVersion.values().length - 1];
}
