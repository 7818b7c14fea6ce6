package com.melnevo.service.ai.ccp.github;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiReviewJobRun;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.service.ai.MelnevoMergeRequestUrlBuilder;
import com.melnevo.service.ai.ccp.IAiReviewCleaner;
import com.melnevo.service.ai.ccp.IAiReviewCommentAwarePoster;
import com.melnevo.service.ai.ccp.IAiReviewConnector;
import com.melnevo.service.ai.ccp.IAiReviewContextlessPoster;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Connects AI reviews to the pull requests of a GitHub repository.
 *
 * @see IAiReviewConnector
 */
@NullMarked
public class GitHubAiReviewConnector implements IAiReviewConnector {

	/** The platform identifier of GitHub. */
	public static final String PLATFORM_ID = "github";

	/** GitHub appends {@code [bot]} to the url name of every App account. */
	private static final String BOT_USERNAME_SUFFIX = "[bot]";

	private final IndexLayer indexLayer;
	private final InternalProjectId projectId;

	/** The pull request's repository path. */
	private final String repositoryPath;
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final GitHubPullRequestClient pullRequestClient;
	private final GitHubApplicationDescription applicationDescription;
	private final String contextIdentifier;

	/**
	 * Only the repository identifier is derived from the arguments; the client, application
	 * description and context identifier are kept as given and passed on to every poster this
	 * connector creates.
	 */
	public GitHubAiReviewConnector(IndexLayer indexLayer, InternalProjectId projectId, String repositoryPath,
								   GitHubPullRequestClient pullRequestClient,
								   GitHubApplicationDescription applicationDescription,
								   String contextIdentifier) throws ConnectorValidationException {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.repositoryPath = repositoryPath;
		this.pullRequestClient = pullRequestClient;
		this.applicationDescription = applicationDescription;
		this.contextIdentifier = contextIdentifier;
		// The repository path is parsed once here, so a path that names no repository fails
		// construction with a ConnectorValidationException rather than failing later when
		// something is posted.
		this.repositoryIdentifier =
				PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath, ConnectorValidationException::new);
	}

	@Override
	public InternalProjectId projectId() {
		return projectId;
	}

	@Override
	public String platformId() {
		return PLATFORM_ID;
	}

	@Override
	public String repositoryPath() {
		return repositoryPath;
	}

	@Override
	public String botUsername() {
		// The username GitHub posts under is the App's url name, bracketed.
		return applicationDescription.urlName + BOT_USERNAME_SUFFIX;
	}

	@Override
	public IAiReviewContextlessPoster createContextlessPoster(long mergeRequestId) {
		// A contextless poster gets no merge request identifier of its own; the identifier is
		// built only to link the Melnevo AI review page, which may be null.
		return new GitHubAiReviewContextlessPoster(pullRequestClient, repositoryIdentifier, contextIdentifier,
				buildAiReviewUrl(new MergeRequestIdentifier(repositoryPath, mergeRequestId)));
	}

	@Override
	public IAiReviewCommentAwarePoster createCommentAwarePoster(AiReviewJobRun.CcpTriggerContext triggerContext,
																long mergeRequestId) {
		// One identifier is shared by the poster, its head resolver and the review link, so all
		// three refer to the same pull request.
		MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryPath, mergeRequestId);
		return new GitHubAiReviewCommentAwarePoster(pullRequestClient, repositoryIdentifier, mergeRequestIdentifier,
				new GitHubAiReviewHeadResolver(pullRequestClient, indexLayer, projectId, repositoryIdentifier,
						mergeRequestIdentifier),
				triggerContext, contextIdentifier, buildAiReviewUrl(mergeRequestIdentifier));
	}

	/**
	 * Builds the Melnevo UI link to the AI review of this merge request, or {@code null} if it can't be built.
	 */
	private @Nullable String buildAiReviewUrl(MergeRequestIdentifier mergeRequestIdentifier) {
		return MelnevoMergeRequestUrlBuilder.tryBuildAiReviewUrl(indexLayer, projectId, mergeRequestIdentifier);
	}

	@Override
	public IAiReviewCleaner createCleaner(long mergeRequestId) {
		// The merge request id is not used; the cleaner is the same for every pull request.
		return new GitHubAiReviewCleaner();
	}
}
