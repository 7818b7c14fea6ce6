package com.melnevo.service.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.ui.AuditLogLines;
import com.melnevo.ui.RunningServer;

import tools.jackson.databind.node.ObjectNode;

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

	/** A project whose code scopes ("Main", "Gen") lack the default code scope is refused with 400. */
	@Test
	void projectWithoutDefaultCodeScopeIsRefused() throws Exception {
		HttpResponse<String> created = createProject("{\"name\":\"Scopes\",\"publicIds\":[\"project-scopes\"],"
				+ "\"codeScopes\":[{\"name\":\"Main\",\"profile\":\"Java (default)\",\"pathIncludes\":[\"src/**\"]},"
				+ "{\"name\":\"Gen\",\"profile\":\"Java (default)\",\"pathIncludes\":[\"gen/**\"]}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("Default code scope is missing."), created.body());
	}

	/**
	 * The account of a Git connector may point at a local repository (file URL); a connector whose account does not
	 * exist is refused with 400.
	 */
	@Test
	void gitConnectorAccountsAreCheckedOnCreation() throws Exception {
		createGitAccount("project-test-git");
		HttpResponse<String> created = createProject("{\"name\":\"Git Without Account\",\"publicIds\":"
				+ "[\"project-git-without-account\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
				+ "\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\","
				+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"project-test-no-such-account\","
				+ "\"Included file names\":\"**.txt\"}}]}");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("External accounts not found: project-test-no-such-account"),
				created.body());
	}

	/**
	 * A project with a Git connector (local repository) is created, read back, renamed and deleted; its creation and
	 * deletion are audited with the administrator as acting user.
	 */
	@Test
	void projectWithGitConnectorIsCreatedReadChangedAndDeleted() throws Exception {
		RunningServer server = RunningServer.get();
		createGitAccount("project-test-git-lifecycle");
		try (AuditLogLines audit = new AuditLogLines()) {
			HttpResponse<String> created = createProject("{\"name\":\"Git Lifecycle\",\"publicIds\":"
					+ "[\"project-git-lifecycle\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
					+ "\"Java (default)\"}],\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
					+ "\"Connector Identifier\","
					+ "\"options\":{\"Connector Identifier\":\"git\",\"Account\":\"project-test-git-lifecycle\","
					+ "\"Included file names\":\"**.txt\"}}]}");
			assertEquals(201, created.statusCode(), created.body());
			assertTrue(audit.lines.contains("Created project project-git-lifecycle (acting user: admin) [admin]"),
					audit.lines.toString());
		}

		ObjectNode project = readProject(server);
		assertEquals("Git Lifecycle", project.get("name").asString());
		project.put("name", "Git Lifecycle Renamed");
		// the current version's path selects the current edit service, not its legacy twin on the same path
		HttpResponse<String> changed = server.send(server.request("v" + EMelnevoVersion.CURRENT_VERSION
				.toStringHiddenPatch() + "/projects/" + project.get("internalId").asString())
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(project.toString())),
				"admin:" + server.adminKey);
		assertEquals("{\"message\":\"success\",\"reAnalysisIsRequired\":false}", changed.body());
		assertEquals("Git Lifecycle Renamed", readProject(server).get("name").asString());

		try (AuditLogLines audit = new AuditLogLines()) {
			HttpResponse<String> deleted = server.send(server.request("projects/project-git-lifecycle").DELETE(),
					"admin:" + server.adminKey);
			assertEquals(204, deleted.statusCode(), deleted.body());
			assertTrue(audit.lines.contains("Deleted project project-git-lifecycle (acting user: admin) [admin]"),
					audit.lines.toString());
		}
		assertTrue(readProject(server).get("deleting").asBoolean());
	}

	/**
	 * A project naming an existing project as its parent is created; its configuration reads back naming
	 * the parent and is accepted when put back.
	 */
	@Test
	void childProjectIsCreatedAndItsConfigurationPutBack() throws Exception {
		RunningServer server = RunningServer.get();
		String codeScopes = "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}";
		assertEquals(201, createProject("{\"name\":\"Parent\",\"publicIds\":[\"project-parent\"]," + codeScopes)
				.statusCode());
		HttpResponse<String> created = createProject("{\"name\":\"Child\",\"publicIds\":[\"project-child\"],"
				+ "\"parentProjectId\":\"project-parent\"," + codeScopes);
		assertEquals(201, created.statusCode(), created.body());
		String configuration = server.getAsAdmin("projects/project-child/configuration").body();
		assertTrue(configuration.contains("\"parentProjectId\":\"project-parent\""), configuration);
		HttpResponse<String> changed = server.send(server.request("projects/project-child/configuration")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(configuration)),
				"admin:" + server.adminKey);
		assertEquals(200, changed.statusCode(), changed.body());
	}

	/** A child project keeps its properties and preselected UI branch when created and read back. */
	@Test
	void childProjectKeepsPropertiesAndPreselectedBranch() throws Exception {
		String codeScopes = "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}";
		assertEquals(201, createProject("{\"name\":\"Parent\",\"publicIds\":[\"project-props-parent\"]," + codeScopes)
				.statusCode());
		HttpResponse<String> created = createProject("{\"name\":\"Child\",\"publicIds\":[\"project-props-child\"],"
				+ "\"parentProjectId\":\"project-props-parent\",\"properties\":{\"team\":\"blue\"},"
				+ "\"preselectedUIBranch\":\"develop\"," + codeScopes);
		assertEquals(201, created.statusCode(), created.body());
		ObjectNode configuration = JsonUtils.deserializeFromJson(
				RunningServer.get().getAsAdmin("projects/project-props-child/configuration").body(), ObjectNode.class);
		assertEquals("blue", configuration.get("properties").get("team").asString(), configuration.toString());
		assertEquals("develop", configuration.get("preselectedUIBranch").asString(), configuration.toString());
	}

	/** A child project is edited through the deprecated twin (6.0) naming its parent. */
	@Test
	void childProjectIsEditedThroughDeprecatedTwinNamingItsParent() throws Exception {
		RunningServer server = RunningServer.get();
		String codeScopes = "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}";
		assertEquals(201, createProject("{\"name\":\"Legacy Parent\",\"publicIds\":[\"project-legacy-parent\"],"
				+ codeScopes).statusCode());
		assertEquals(201, createProject("{\"name\":\"Legacy Child\",\"publicIds\":[\"project-legacy-child\"],"
				+ "\"parentProjectId\":\"project-legacy-parent\"," + codeScopes).statusCode());
		String id = JsonUtils.deserializeFromJson(server.getAsAdmin("projects/project-legacy-child").body(),
				ObjectNode.class).get("internalId").asString();
		HttpResponse<String> changed = server.send(server.request("v6.0/projects/project-legacy-child")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString("{\"id\":\"" + id
						+ "\",\"name\":\"Legacy Child\",\"alias\":\"project-legacy-child\",\"parentProjectId\":"
						+ "\"project-legacy-parent\"}")), "admin:" + server.adminKey);
		assertEquals(200, changed.statusCode(), changed.body());
	}

	/** The default branch is answered as plain text, and as a JSON string to clients (the IDE's) asking for JSON. */
	@Test
	void defaultBranchIsAnsweredAsTextOrJsonString() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals(201, createProject("{\"name\":\"Default Branch\",\"publicIds\":[\"project-default-branch\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}").statusCode());
		// an analysis (behind the licence check) would set it
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of("project-default-branch"))
				.getInternalId()).openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("main");
		for (String[] acceptAndBody : new String[][] { { "application/json", "\"main\"" }, { "text/plain", "main" } }) {
			HttpResponse<String> response = server.send(server.request("projects/project-default-branch/default-branch")
					.header("Accept", acceptAndBody[0]), "admin:" + server.adminKey);
			assertEquals(200, response.statusCode(), response.body());
			assertEquals(acceptAndBody[1], response.body());
		}
	}

	/** The default branch of a Git project is stored renamed by the branch transformation, as its commits are. */
	@Test
	void defaultBranchIsStoredAsTransformed() throws Exception {
		RunningServer server = RunningServer.get();
		createGitAccount("project-test-git-renamed");
		HttpResponse<String> created = createProject("{\"name\":\"Git Renamed\",\"publicIds\":[\"project-git-renamed\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"project-test-git-renamed\",\"Included file names\":\"**.txt\","
				+ "\"Default branch name\":\"master\",\"Branch transformation\":\"^master$ -> main\"}}]}");
		assertEquals(201, created.statusCode(), created.body());
		assertEquals("main", server.send(server.request("projects/project-git-renamed/default-branch")
				.header("Accept", "text/plain"), "admin:" + server.adminKey).body());
	}

	/**
	 * A project edit that names no API version reaches the current edit service; one that names 6.0, in the range of
	 * its deprecated twin on the same path (5.2 up to 7.1), reaches that twin. Each refuses the other's project info.
	 */
	@Test
	void editWithoutVersionReachesCurrentServiceAndWithOldVersionItsDeprecatedTwin() throws Exception {
		RunningServer server = RunningServer.get();
		assertEquals(201, createProject("{\"name\":\"Versions\",\"publicIds\":[\"project-versions\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}").statusCode());
		String project = server.getAsAdmin("projects/project-versions").body();
		String id = JsonUtils.deserializeFromJson(project, ObjectNode.class).get("internalId").asString();
		for (String[] pathAndBody : new String[][] { { "projects/" + id, project },
				{ "v6.0/projects/project-versions", "{\"id\":\"" + id + "\",\"name\":\"Versions\",\"alias\":"
						+ "\"project-versions\"}" } }) {
			HttpResponse<String> changed = server.send(server.request(pathAndBody[0])
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString(pathAndBody[1])), "admin:" + server.adminKey);
			assertEquals(200, changed.statusCode(), pathAndBody[0] + ": " + changed.body());
		}
	}

	/**
	 * A project update whose invalidation message makes a reader rebuild the project cache at once (as another server
	 * sharing the storage does) is read back updated.
	 */
	@Test
	void projectUpdateIsReadBackAfterCacheRebuiltOnInvalidation() throws Exception {
		assertEquals(201, createProject("{\"name\":\"Cached\",\"publicIds\":[\"project-cached\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}").statusCode());
		IndexLayer indexLayer = RunningServer.get().container.select(IndexLayer.class).get();
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		AtomicBoolean rebuild = new AtomicBoolean(true);
		indexLayer.getMessageBroker().registerListener(StorageCacheProvider.buildMessageChannelId(
				IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME, ProjectIndex.ProjectInfoCache.class), reason -> {
					try {
						if (rebuild.getAndSet(false)) {
							projectIndex.getAllProjectInfos();
						}
					} catch (StorageException e) {
						throw new IllegalStateException(e);
					}
				});
		ProjectInfo project = projectIndex
				.getProjectWithoutAliasResolution(projectIndex.resolveToProjectId("project-cached"));
		project.setCreationTimestamp(42);
		projectIndex.setProject(project);
		assertEquals(42, projectIndex.resolveProject("project-cached").getCreationTimestamp());
	}

	/** Reads the project of the lifecycle test. */
	private static ObjectNode readProject(RunningServer server) throws Exception {
		HttpResponse<String> response = server.getAsAdmin("projects/project-git-lifecycle");
		assertEquals(200, response.statusCode(), response.body());
		return JsonUtils.deserializeFromJson(response.body(), ObjectNode.class);
	}

	/** Creates external credentials of the given name for a new local Git repository (file URL). */
	private static void createGitAccount(String name) throws Exception {
		RunningServer server = RunningServer.get();
		Path repository = TwoBranchRepository.create(Files.createTempDirectory("project-git")).directory();
		HttpResponse<String> account = server.send(server.request("external-credentials")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"" + name + "\",\"uri\":\""
						+ repository.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
						+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")),
				"admin:" + server.adminKey);
		assertEquals(204, account.statusCode(), account.body());
	}

	/** Posts the project configuration. */
	private static HttpResponse<String> createProject(String configuration) throws Exception {
		RunningServer server = RunningServer.get();
		return server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(configuration)), "admin:" + server.adminKey);
	}
}
