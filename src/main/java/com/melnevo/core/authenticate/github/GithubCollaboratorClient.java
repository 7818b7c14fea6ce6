package com.melnevo.core.authenticate.github;

import com.google.gson.reflect.TypeToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.client.PageIterator;
import org.eclipse.egit.github.core.client.PagedRequest;

public class GithubCollaboratorClient {

	public static List<Collaborator> getCollaborators(String repositoryPath, String token) throws IOException {
		return getCollaborators(repositoryPath, GitHubUtils.createOAuthClient(token));
	}

	public static List<Collaborator> getCollaborators(String repositoryPath, GitHubClient client) throws IOException {
		// The repository path is expected as "owner/name".
		String[] repoPath = repositoryPath.split("/");

		final PagedRequest<Collaborator> request = new PagedRequest<>();
		final StringBuilder uri = new StringBuilder("/repos");
		// Only the first two segments are used, so "owner/name/extra" silently drops the rest,
		// while a path without a slash throws ArrayIndexOutOfBoundsException.
		uri.append('/').append(repoPath[0]).append("/").append(repoPath[1]);
		uri.append("/collaborators");
		request.setUri(uri);
		// The type token makes the client deserialize each JSON page into a list of Collaborator.
		request.setType(new TypeToken<List<Collaborator>>() {
		}.getType());

		// Every response page is read, so collaborators beyond the first page are returned too.
		List<Collaborator> collaborators = new ArrayList<>();
		try {
			for (Collection<Collaborator> page : new PageIterator<>(request, client)) {
				collaborators.addAll(page);
			}
		} catch (NoSuchPageException e) {
			// The iterator wraps the request's IOException.
			throw e.getCause();
		}
		return collaborators;
	}

}
