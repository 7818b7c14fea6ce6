package com.melnevo.index.repository.git.bitbucket.cloud.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedObject;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import okhttp3.ResponseBody;

/**
 * Client of the Bitbucket Cloud API, authenticated with the access token of an app installation. Repositories are
 * given as workspace and repository (slugs or UUIDs in curly braces).
 */
public class BitbucketCloudClient {

	/** The base URL of the API: the system property com.melnevo.bitbucket-cloud.api-url, else Bitbucket Cloud's. */
	private final String apiUrl = System.getProperty("com.melnevo.bitbucket-cloud.api-url",
			"https://api.bitbucket.org/");

	private final BitbucketInstallation installation;

	private final AccessTokenIndex accessTokenIndex;

	private final IBitbucketCloudApi api;

	/**
	 * Creates the client, checking that an access token of the installation can be obtained. Each request is
	 * authenticated with the current (cached or renewed) access token.
	 */
	public BitbucketCloudClient(BitbucketInstallation installation, AccessTokenIndex accessTokenIndex,
			@Nullable Logger interactionLogger) throws ServiceCallException, StorageException {
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
		getInstallationToken();
		this.api = Retrofit.builder(apiUrl).withCustomAuthenticationInterceptor(chain -> {
			String token;
			try {
				token = getInstallationToken();
			} catch (ServiceCallException | StorageException e) {
				throw new IOException("Cannot get an access token of the Bitbucket app installation: "
						+ e.getMessage(), e);
			}
			return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build());
		}).withInteractionLogger(interactionLogger).create(IBitbucketCloudApi.class);
	}

	/** Returns the current access token of the installation, e.g. for cloning ("x-token-auth" as user). */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	/** Returns the repository. */
	public BitbucketCloudRepository getInstallationRepository(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		return api.getRepository(repository.getOwner(), repository.getRepo());
	}

	/** Returns all repositories of the workspace. */
	public List<BitbucketCloudRepository> getRepositoriesInWorkspace(String workspace)
			throws ServiceCallException, JsonSerializationException {
		return getAllPages(apiUrl + "2.0/repositories/" + encode(workspace),
				new TypeReference<BitbucketCloudPaginatedObject<BitbucketCloudRepository>>() {
				});
	}

	/** Returns the workspace with the given slug or UUID. */
	public BitbucketCloudWorkspace getWorkspace(String workspace) throws ServiceCallException {
		return api.getWorkspace(workspace);
	}

	/** Returns the open pull requests of the repository. */
	public List<BitbucketCloudPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repository)
			throws ServiceCallException, JsonSerializationException {
		return getAllPages(getRepositoryUrl(repository) + "/pullrequests?state=OPEN",
				new TypeReference<BitbucketCloudPaginatedObject<BitbucketCloudPullRequest>>() {
				});
	}

	/** Returns the pull request. */
	public BitbucketCloudPullRequest getPullRequest(PlatformRepositoryIdentifier repository, long id)
			throws ServiceCallException {
		return api.getPullRequest(repository.getOwner(), repository.getRepo(), id);
	}

	/** Replaces the description of the pull request. */
	public void updatePullRequestDescription(PlatformRepositoryIdentifier repository, long id, String description)
			throws ServiceCallException {
		String title = getPullRequest(repository, id).getTitle();
		api.updatePullRequest(repository.getOwner(), repository.getRepo(), id,
				new IBitbucketCloudApi.PullRequestUpdate(title, description));
	}

	/** Returns the full hash of the commit with the given (possibly abbreviated) hash. */
	public String getFullCommitHash(PlatformRepositoryIdentifier repository, String hash)
			throws ServiceCallException {
		return api.getCommit(repository.getOwner(), repository.getRepo(), hash).hash();
	}

	/** Creates or updates the build status (of the same key) of the commit. */
	public void postBuildStatus(PlatformRepositoryIdentifier repository, String commitHash,
			IBitbucketCloudApi.BuildStatus status) throws ServiceCallException {
		api.postBuildStatus(repository.getOwner(), repository.getRepo(), commitHash, status);
	}

	/** Returns the paths of the files the pull request changes (not the deleted ones). */
	public List<String> getChangedFiles(PlatformRepositoryIdentifier repository, long id)
			throws ServiceCallException, JsonSerializationException {
		List<String> paths = new ArrayList<>();
		for (IBitbucketCloudApi.DiffStat diffStat : getAllPages(
				getRepositoryUrl(repository) + "/pullrequests/" + id + "/diffstat",
				new TypeReference<BitbucketCloudPaginatedObject<IBitbucketCloudApi.DiffStat>>() {
				})) {
			if (diffStat.newFile() != null) {
				paths.add(diffStat.newFile().path());
			}
		}
		return paths;
	}

	/** Returns the comments of the pull request. */
	public List<BitbucketCloudPullRequestComment> getComments(PlatformRepositoryIdentifier repository, long id)
			throws ServiceCallException, JsonSerializationException {
		return getAllPages(getRepositoryUrl(repository) + "/pullrequests/" + id + "/comments",
				new TypeReference<BitbucketCloudPaginatedObject<BitbucketCloudPullRequestComment>>() {
				});
	}

	/** Adds a general comment to the pull request. */
	public void postComment(PlatformRepositoryIdentifier repository, long id, String content)
			throws ServiceCallException {
		api.postComment(repository.getOwner(), repository.getRepo(), id,
				new BitbucketCloudPullRequestComment(content));
	}

	/** Adds a comment on the given line of the file to the pull request. */
	public void postInlineComment(PlatformRepositoryIdentifier repository, long id, String path, int line,
			String content) throws ServiceCallException {
		api.postInlineComment(repository.getOwner(), repository.getRepo(), id,
				new IBitbucketCloudApi.InlineComment(new BitbucketCloudComment(content),
						new IBitbucketCloudApi.Inline(path, line)));
	}

	/** Deletes a comment of the pull request. */
	public void deleteComment(PlatformRepositoryIdentifier repository, long id, int commentId)
			throws ServiceCallException {
		api.deleteComment(repository.getOwner(), repository.getRepo(), id, commentId);
	}

	private String getRepositoryUrl(PlatformRepositoryIdentifier repository) {
		return apiUrl + "2.0/repositories/" + encode(repository.getOwner()) + "/" + encode(repository.getRepo());
	}

	/**
	 * Encodes the curly braces of UUIDs, which Bitbucket requires in URLs, for the URLs built here (Retrofit encodes
	 * path parameters itself).
	 */
	private static String encode(String slugOrUuid) {
		return BitbucketCloudUtils.getUrlSafeFullRepositoryName(slugOrUuid);
	}

	/** Returns the values of all pages of the paginated resource, following the links to the next page. */
	private <T> List<T> getAllPages(String url, TypeReference<BitbucketCloudPaginatedObject<T>> pageType)
			throws ServiceCallException, JsonSerializationException {
		List<T> values = new ArrayList<>();
		String nextUrl = url;
		while (nextUrl != null) {
			BitbucketCloudPaginatedObject<T> page;
			try (ResponseBody body = api.getPage(nextUrl)) {
				page = JsonUtils.deserializeFromJson(body.string(), pageType);
			} catch (IOException e) {
				throw new ServiceCallException("Could not read " + nextUrl, e);
			}
			if (page.getValues() != null) {
				values.addAll(page.getValues());
			}
			nextUrl = page.getNext();
		}
		return values;
	}
}
