/*
 * Lists the file paths under a TFS repository base path. Each fetchFiles call opens a connection
 * from the factory with the stored account, derives the base path from four connector options, and
 * asks version control for the files there. Try-with-resources closes the connection afterwards,
 * also when the lookup or the base path derivation throws.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.ITfsConnectionFactory;
import com.melnevo.index.repository.retrievers.IFilesRetriever;

import java.util.Collection;
import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/** Fetches files from TFS. */
public final class TfsFilesRetriever implements IFilesRetriever {

	private final @NonNull ConnectorConfiguration connectorConfiguration;
	private final @NonNull ExternalAccount credentials;

	/**
	 * Creates a new {@link TfsFilesRetriever}
	 */
	public TfsFilesRetriever(@NonNull ConnectorConfiguration connectorConfiguration,
			@NonNull ExternalAccount credentials) {
		this.credentials = credentials;
		this.connectorConfiguration = connectorConfiguration;
	}

	@Override
	public @NonNull Collection<@NonNull String> fetchFiles() throws RepositoryException, ProjectConfigurationException {
		try (ITfsConnection connection = ITfsConnectionFactory.getInstance().createWithExternalAccount(credentials)) {
			String basePath = getBasePathFromConnectorConfig(connectorConfiguration);

			return connection.versionControl().listFilesForRepositoryPath(basePath);
		}
	}

	/** Determines the base path based on the provided {@link ConnectorConfiguration}. */
	private static String getBasePathFromConnectorConfig(ConnectorConfiguration connectorConfiguration) {
		// Path suffix is mandatory here: a missing value throws NullPointerException. Otherwise a
		// trailing slash is ensured, so "$/Project" becomes "$/Project/".
		String pathSuffix =
				StringUtils.ensureEndsWith(Objects.requireNonNull(connectorConfiguration.getOptionValue("Path suffix")), "/");
		// The branch options may be null and are passed on unchanged.
		String defaultBranchName = connectorConfiguration.getOptionValue("Default branch name");
		String branchPathSuffix = connectorConfiguration.getOptionValue("Branch path suffix");
		// Boolean.parseBoolean yields false for a missing option or any value other than "true"
		// (ignoring case), so non-branched mode is off unless set explicitly.
		boolean nonBranchedMode =
				Boolean.parseBoolean(connectorConfiguration.getOptionValue("Non-branched mode"));
		return TfsRepositoryUtils.getBasePath(pathSuffix, defaultBranchName, branchPathSuffix, nonBranchedMode);
	}
}
