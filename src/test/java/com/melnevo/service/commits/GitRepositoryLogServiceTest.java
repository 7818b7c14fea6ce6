/*
 * Checks, against the running server, that a project with a Git connector over a local two-branch
 * repository lists its commits and branches once its connector has been updated. The test sets the
 * clone directory, registers an account for the repository, and creates the project that names
 * that account. It then loads the connector inside the server's container and runs its retriever,
 * persister and content updater directly, before querying the repository-logs and branches
 * services. The account must exist before the project refers to it by name, and the update must
 * finish before the services are read.
 */
package com.melnevo.service.commits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.ConnectorProject;
import com.melnevo.index.repository.git.GitChangePersister;
import com.melnevo.index.repository.git.GitChangeRetriever;
import com.melnevo.index.repository.git.GitContentUpdater;
import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.ui.RunningServer;

/** The repository-log and branches services on a project with a Git connector, through the running server. */
class GitRepositoryLogServiceTest {

	/**
	 * A project with a Git connector on a local two-branch repository is created through the API; its connector's
	 * retriever, persister and content updater run on the server's storage as the worker runs them (the server itself
	 * runs no analyses without licence); then the services list the commits and both branches.
	 */
	@Test
	void commitsAndBranchesOfGitConnectorAreListed() throws Exception {
		RunningServer server = RunningServer.get();
		TwoBranchRepository repository = TwoBranchRepository.create(Files.createTempDirectory("log-git"));
		// Sent with the admin key; 204 means the option was stored and no body came back.
		HttpResponse<String> clones = server.send(server.request("options/server/git.clone.directory")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"cloneDirectory\":\"" + Files.createTempDirectory("log-clones") + "\"}")),
				"admin:" + server.adminKey);
		assertEquals(204, clones.statusCode(), clones.body());
		// The credentialsName log-git is what the project's Account option refers to, so this
		// account is created first; user name and password stay empty for a local file URI.
		assertEquals(204, post(server, "external-credentials", "{\"credentialsName\":\"log-git\",\"uri\":\""
				+ repository.directory().toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}").statusCode());
		// The branch pattern .* with a ten-year timespan and enabled branch analysis cover both
		// branches; only .txt files are included.
		HttpResponse<String> created = post(server, "projects", "{\"name\":\"Log Git\",\"publicIds\":[\"log-git\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
				+ "\"timespan\":\"10 years\"}]},\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"log-git\",\"Included file names\":\"**.txt\",\"Enable branch "
				+ "analysis\":\"true\",\"Default branch name\":\"master\"}}]}");
		assertEquals(201, created.statusCode(), created.body());

		// the connector is loaded through the registry in the server's container
		server.container.runOp(() -> {
			IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
			// Storage calls need the internal id, so the public id from the request is resolved
			// first.
			InternalProjectId projectId = indexLayer.resolveProject(PublicProjectId.of("log-git")).getInternalId();
			// getFirst expects at least one repository connector in the project's meta index; the
			// Git connector created above is that one.
			ConnectorConfiguration configuration = ConnectorUtils.getRepositoryConnectors(
					indexLayer.openProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class, null)).getFirst();
			// The connector is initialized with the index layer and the global account index next
			// to it.
			ConnectorProject project = new ConnectorProject(indexLayer, projectId, ConnectorUtils.loadConnector(
					configuration, new ConfigurationInitializationContext(indexLayer,
							indexLayer.openGlobalIndex(ExternalAccountIndex.class)), projectId));
			// update is given the retriever, persister and content updater in this order, and four
			// results are expected for this repository.
			assertEquals(4, project.update(GitChangeRetriever.class, GitChangePersister.class, GitContentUpdater.class)
					.size());
		});

		HttpResponse<String> log = server.getAsAdmin("projects/log-git/repository-logs");
		assertEquals(200, log.statusCode(), log.body());
		// Only commits two, three and four are required to appear in the log.
		for (String commit : new String[] { repository.two().getName(), repository.three().getName(),
				repository.four().getName() }) {
			assertTrue(log.body().contains(commit), log.body());
		}
		HttpResponse<String> branches = server.getAsAdmin("projects/log-git/branches");
		assertEquals(200, branches.statusCode(), branches.body());
		// Matching the quoted names keeps a branch name from being found inside other text.
		assertTrue(branches.body().contains("\"master\"") && branches.body().contains("\"feature\""),
				branches.body());
	}

	/**
	 * Sends the JSON body as admin and returns the response with its body read as a string.
	 */
	private static HttpResponse<String> post(RunningServer server, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey);
	}
}
