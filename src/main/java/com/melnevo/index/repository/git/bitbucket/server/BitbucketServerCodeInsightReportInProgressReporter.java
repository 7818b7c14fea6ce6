/*
 * Posts an "analysis in progress" code insight report to Bitbucket Server for a merge request
 * head. The constructor hands the repository identifier, index layer and connector descriptor
 * class to AnalysisInProgressReporter, then resolves the external account and builds one client
 * from its URI, username and password. postAnalysisInProgressReport builds the report through
 * BitbucketServerCodeInsightReportCreator and posts it on the head revision under the
 * MELNEVO_REPORT key, so a later report with the same key can take its place.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.EBitbucketServerCodeInsightReportKey;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

public class BitbucketServerCodeInsightReportInProgressReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final BitbucketServerClient client;

	public BitbucketServerCodeInsightReportInProgressReporter(
			IndexLayer indexLayer,
			BitbucketServerRepositoryIdentifier repositoryIdentifier
	) throws StorageException, ProjectConfigurationException, ServiceCallException {
		super(
				repositoryIdentifier,
				indexLayer,
				BitbucketServerRepositoryConnectorDescriptor.class,
				LOGGER
		);

		// getExternalAccount relies on getConnectorDescriptor and getGlobalStorage from the base
		// class, so it runs only after super(...) and is resolved once per reporter.
		ExternalAccount credentials = getExternalAccount();

		client = new BitbucketServerClient(
				credentials.uri,
				credentials.username,
				credentials.password,
				LOGGER
		);
	}

	@Override
	protected void postAnalysisInProgressReport(String headRevision, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException {
		// A fresh creator per call, with headRevision as the commit hash so the in-progress text
		// names the revision being posted to.
		BitbucketServerCodeInsightReport inProgressReport = new BitbucketServerCodeInsightReportCreator(
				mergeRequestIdentifier,
				headRevision,
				getLinkProvider()
		).createInProgressReport();

		client.postCodeInsightReport(
				PlatformRepositoryIdentifier.fromRepositoryPath(mergeRequestIdentifier.repositoryPath()),
				headRevision,
				EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT,
				inProgressReport
		);
	}

	@Override
	protected ExternalAccount getExternalAccount()
			throws StorageException, ServiceCallException {
		// Two-step lookup: the account identifier comes from the connector descriptor's
		// credentials module, then the account itself from the global ExternalAccountIndex; a
		// missing identifier or a missing account both end in StorageException naming the
		// connector or account.
		String accountIdentifier = CredentialsConnectorModule.getAccountIdentifier(getConnectorDescriptor())
				.orElseThrow(() -> new StorageException(
						"Connector '%s' does not configure an account.".formatted(getConnectorDescriptor().getConnectorIdentifier())
				));
		return getGlobalStorage()
				.openGlobalIndex(ExternalAccountIndex.class)
				.getExternalAccount(accountIdentifier)
				.orElseThrow(() -> new StorageException("Account doesn't exist: " + accountIdentifier));
	}
}
