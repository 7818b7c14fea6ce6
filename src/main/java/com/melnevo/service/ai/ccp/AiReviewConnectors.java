package com.melnevo.service.ai.ccp;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.service.ai.ccp.bitbucket.BitbucketServerAiReviewConnector;
import com.melnevo.service.ai.ccp.bitbucket.EAiReviewFindingsChannel;
import com.melnevo.service.ai.ccp.github.GitHubAiReviewConnector;
import com.melnevo.service.ai.ccp.gitlab.GitLabAiReviewConnector;

import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * Resolves a project's configured repository connector descriptor to an {@link IAiReviewConnector} for the same
 * platform, for the platforms agentic review integrations currently support (GitLab, Bitbucket Server, GitHub).
 * Returns {@link Optional#empty()} for anything else — callers fall through to whatever default behavior they already
 * have instead of failing.
 */
@NullMarked
public final class AiReviewConnectors {

	private AiReviewConnectors() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * @param wantedRepositoryPath the repository {@code descriptor} is being resolved for. It will be different for
	 *            each connector when a project configuration is resolved across multiple repositories, and only
	 *            the connector representing the wanted repository should be returned.
	 * @throws ProjectConfigurationException if building the underlying platform client fails.
	 */
	public static Optional<IAiReviewConnector> resolve(IndexLayer indexLayer, InternalProjectId projectId,
			ConnectorDescriptorBase descriptor, String wantedRepositoryPath) throws ProjectConfigurationException {
		try {
			return resolveConnector(indexLayer, projectId, descriptor, wantedRepositoryPath);
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private static Optional<IAiReviewConnector> resolveConnector(IndexLayer indexLayer, InternalProjectId projectId,
			ConnectorDescriptorBase descriptor, String wantedRepositoryPath) throws ConnectorValidationException {
		return switch (descriptor) {
		// GitLab matches the repository path exactly, while Bitbucket Server and GitHub ignore
		// case; a path that differs only in case resolves on the last two but not on GitLab.
		case GitLabRepositoryConnectorDescriptor gitlab when wantedRepositoryPath.equals(gitlab.getRepositoryPath()) ->
			Optional.of(
					new GitLabAiReviewConnector(indexLayer, projectId, gitlab.getRepositoryPath(), gitlab.getClient()));
		case BitbucketServerRepositoryConnectorDescriptor bitbucketServer when wantedRepositoryPath
				.equalsIgnoreCase(bitbucketServer.getRepositoryPath()) -> Optional.of(
						new BitbucketServerAiReviewConnector(indexLayer, projectId, bitbucketServer.getRepositoryPath(),
								bitbucketServer.getClient(), resolveFindingsChannel(bitbucketServer)));
		case GitHubRepositoryConnectorDescriptor github when wantedRepositoryPath.equalsIgnoreCase(github.getRepositoryPath()) ->
			Optional.of(new GitHubAiReviewConnector(indexLayer, projectId, github.getRepositoryPath(), github.getPullRequestClient(), github.getApplicationDescription(),
					github.getContextIdentifier()));
		// An unsupported platform, or a supported one whose path doesn't match, gives empty so the
		// caller can try the next connector.
		default -> Optional.empty();
		};
	}

	private static EAiReviewFindingsChannel resolveFindingsChannel(
			BitbucketServerRepositoryConnectorDescriptor descriptor) {
		// Bitbucket findings go to a Code Insights report when that is enabled on the descriptor,
		// and to pull-request comments otherwise.
		if (descriptor.isCodeInsightsReportEnabled()) {
			return EAiReviewFindingsChannel.CODE_INSIGHTS_REPORT;
		}
		return EAiReviewFindingsChannel.PULL_REQUEST_COMMENTS;
	}
}
