/*
 * Fetches the collaborator list of a GitHub repository with the egit client; the token overload
 * builds an OAuth client and delegates to the client overload, which issues one GET and casts the
 * parsed body.
 */
package com.melnevo.core.authenticate.github;

import com.google.gson.reflect.TypeToken;
import com.melnevo.core.authenticate.github.dto.Collaborator;

import java.io.IOException;
import java.util.List;

import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.GitHubResponse;

public class GithubCollaboratorClient {

	public static List<Collaborator> getCollaborators(String repositoryPath, String token) throws IOException {
		return getCollaborators(repositoryPath, GitHubUtils.createOAuthClient(token));
	}

	@SuppressWarnings("unchecked")
	public static List<Collaborator> getCollaborators(String repositoryPath, GitHubClient client) throws IOException {
		// The repository path is expected as "owner/name".
		String[] repoPath = repositoryPath.split("/");

		final GitHubRequest request = new GitHubRequest();
		final StringBuilder uri = new StringBuilder("/repos");
		// For "acme/widgets" this yields "/repos/acme/widgets/collaborators"; segments after the
		// second are ignored, and a path with no slash throws ArrayIndexOutOfBoundsException.
		uri.append('/').append(repoPath[0]).append("/").append(repoPath[1]);
		uri.append("/collaborators");
		request.setUri(uri);
		// The anonymous TypeToken subclass keeps the generic element type for Gson, which is why
		// the cast below is unchecked.
		request.setType(new TypeToken<List<Collaborator>>() {
		}.getType());

		GitHubResponse response = client.get(request);
		return (List<Collaborator>) response.getBody();
	}

}
