package com.melnevo.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.ui.RunningServer;

/** The project service, called through the running server as the administrator. */
class ProjectServiceTest {

	/** A project without a name is refused with 400. */
	@Test
	void projectWithEmptyNameIsRefused() throws Exception {
		HttpResponse<String> created = createProject("{\"name\":\"\",\"publicIds\":[\"project-without-name\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("Missing project name"), created.body());
	}

	/**
	 * The account of a Git connector may point at a local repository (file URL); a connector whose account does not
	 * exist is refused with 400.
	 */
	@Test
	void gitConnectorAccountsAreCheckedOnCreation() throws Exception {
		RunningServer server = RunningServer.get();
		Path repository = TwoBranchRepository.create(Files.createTempDirectory("project-git")).directory();
		HttpResponse<String> account = server.send(server.request("external-credentials")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"project-test-git\",\"uri\":\""
						+ repository.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
						+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")),
				"admin:" + server.adminKey);
		assertEquals(204, account.statusCode(), account.body());

		HttpResponse<String> created = createProject("{\"name\":\"Git Without Account\",\"publicIds\":"
				+ "[\"project-git-without-account\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"project-test-no-such-account\","
				+ "\"Included file names\":\"**.txt\"}}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("External accounts not found: project-test-no-such-account"),
				created.body());
	}

	/** Posts the project configuration. */
	private static HttpResponse<String> createProject(String configuration) throws Exception {
		RunningServer server = RunningServer.get();
		return server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(configuration)), "admin:" + server.adminKey);
	}
}
