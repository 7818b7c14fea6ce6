package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeSynchronizer;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.azuredevops.LocalAzureDevOpsServer;

/**
 * Projects on the Azure DevOps stand-in {@link LocalAzureDevOpsServer}: one with an Azure DevOps Git connector on a
 * two-branch repository (project "shop", repository "app"), and one with an Azure DevOps Boards connector importing
 * the work items created on the stand-in.
 */
class AzureDevOpsProjectJobsTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static LocalAzureDevOpsServer azure;

	private static TwoBranchRepository repository;

	/** Starts Azure DevOps, creates the Git project through the API and runs its jobs. */
	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		repository = PlatformProjects.createRepository();
		azure = LocalAzureDevOpsServer.start(0, "token", Map.of("shop/app", repository.directory()));
		PlatformProjects.createAndAnalyse("azure", "AZURE_DEVOPS_GIT", "Azure DevOps Git", azure.getUrl(),
				"\"Repository Path\":\"shop/app\"");
	}

	@AfterAll
	static void stopAzure() {
		azure.close();
	}

	/** The project lists the commits and branches; its creation subscribed the service hooks of the repository. */
	@Test
	void commitsAndBranchesAreListed() throws Exception {
		PlatformProjects.assertListsCommitsAndFeatureBranch("azure", repository.three(), repository.four());
		assertEquals(3, azure.getSubscriptions().size(), azure.getSubscriptions().toString());
	}

	/** A push announced by the service hook schedules the change synchronizer, whose run lists the new commit. */
	@Test
	void pushIsAnnouncedByWebhook() throws Exception {
		RevCommit pushed = PlatformProjects.commit(repository.directory(), "master", "Shop.java", "class Shop {\n}\n");
		PlatformProjects.assertWebhookSchedules("azure", TriggerId.ofChangeSynchronizer(
				AzureDevOpsGitChangeSynchronizer.class, "azure").getFullName(), SERVER.request(
						"azure-devops-git/web-hook"), "{\"eventType\":\"git.push\",\"message\":{\"text\":\"pushed\"},"
								+ "\"resource\":{\"repository\":" + repositoryJson() + "}}");
		ServerWorker.runJobs("azure", 500);
		PlatformProjects.assertListsCommitsAndFeatureBranch("azure", pushed);
	}

	/**
	 * A pull request adding a disabled test, announced by the service hook, gets the failed findings status, the
	 * badges in its description and a comment thread on the findings' line.
	 */
	@Test
	void pullRequestGetsStatusAndThreads() throws Exception {
		PlatformProjects.commit(repository.directory(), "feature", "IgnoredTest.java", PlatformProjects.IGNORED_TEST);
		long id = azure.openPullRequest("shop/app", "feature", "master", "Ignored test");
		PlatformProjects.assertWebhookSchedules("azure", TriggerId.ofPrivilegedTrigger(
				AzureDevOpsGitMergeRequestUpdateTrigger.class).getFullName(), SERVER.request(
						"azure-devops-git/web-hook"), "{\"eventType\":\"git.pullrequest.created\",\"message\":{"
								+ "\"text\":\"bot created a pull request\"},\"resource\":{\"pullRequestId\":" + id
								+ ",\"status\":\"active\",\"repository\":" + repositoryJson() + "}}");
		ServerWorker.runJobs("azure", 500);
		assertEquals("failed", azure.getStatuses(id).getFirst().get("state"), azure.getStatuses(id).toString());
		assertTrue(azure.getDescription(id).contains("[//]: # (Melnevo start)"), azure.getDescription(id));
		assertTrue(azure.getThreads(id).toString().contains("filePath=/IgnoredTest.java"), azure.getThreads(id)
				.toString());
	}

	/** A project whose account has another token is refused with the connector's message. */
	@Test
	void wrongTokenIsRefused() throws Exception {
		HttpResponse<String> created = PlatformProjects.create("azure-wrong", "AZURE_DEVOPS_GIT", "Azure DevOps Git",
				azure.getUrl(), "other", "\"Repository Path\":\"shop/app\"");
		assertEquals(400, created.statusCode(), created.body());
		assertTrue(created.body().contains("failed with status 401 (Unauthorized)"), created.body());
	}

	/**
	 * A Boards project with an account of another token is refused with the connector's message; with the right
	 * token a project (with the Git repository as well) imports the two work items of project "shop" (not the one of
	 * project "garden"), which its issue query lists.
	 */
	@Test
	void boardsProjectImportsWorkItems() throws Exception {
		for (String projectAndTitle : new String[] { "shop/Menu overlaps", "shop/Logo blurred", "garden/Weeds" }) {
			String project = projectAndTitle.substring(0, projectAndTitle.indexOf('/'));
			String title = projectAndTitle.substring(project.length() + 1);
			HttpResponse<String> workItem = SERVER.send(HttpRequest.newBuilder(URI.create(azure.getUrl() + project
					+ "/_apis/wit/workitems/$Bug?api-version=7.0")).header("Content-Type",
							"application/json-patch+json").POST(HttpRequest.BodyPublishers.ofString("[{\"op\":\"add\","
									+ "\"path\":\"/fields/System.Title\",\"value\":\"" + title + "\"}]")), ":token");
			assertEquals(200, workItem.statusCode(), workItem.body());
		}
		// the issue query shows the work items as of the latest commit
		PlatformProjects.commit(repository.directory(), "master", "Board.java", "class Board {\n}\n");
		HttpResponse<String> refused = createBoardsProject("boards-wrong", "other", false);
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Could not query work items from " + azure.getUrl()), refused.body());
		HttpResponse<String> created = createBoardsProject("boards", "token", true);
		assertEquals(201, created.statusCode(), created.body());
		int jobs = ServerWorker.runJobs("boards", 500);
		HttpResponse<String> issues = SERVER.getAsAdmin("projects/boards/issue-query?query=");
		assertTrue(issues.body().contains("\"resultSize\":2") && issues.body().contains("Menu overlaps")
				&& issues.body().contains("Logo blurred"), jobs + " jobs: " + issues.body());
	}

	/** Returns the repository as the service hooks name it. */
	private static String repositoryJson() {
		return "{\"id\":\"r1\",\"name\":\"app\",\"remoteUrl\":\"" + azure.getUrl() + "shop/_git/app\",\"project\":{"
				+ "\"id\":\"p1\",\"name\":\"shop\"}}";
	}

	/**
	 * Creates an Azure DevOps Boards account with the token and a project with its connector (work items of project
	 * "shop"), if asked for after the connector of the Git repository.
	 */
	private static HttpResponse<String> createBoardsProject(String name, String token, boolean withRepository)
			throws Exception {
		assertEquals(204, SERVER.send(SERVER.request("external-credentials").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"" + name
						+ "-account\",\"uri\":\"" + azure.getUrl() + "\",\"username\":\"\",\"password\":\"" + token
						+ "\",\"connectorTypeInfo\":{\"connectorType\":\"ISSUE_TRACKER\",\"connectorEnum\":"
						+ "\"TFS\"}}")), "admin:" + SERVER.adminKey).statusCode());
		String repository = withRepository ? "{\"type\":\"Azure DevOps Git\",\"connectorIdentifierOptionName\":"
				+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":"
				+ "\"azure-account\",\"Repository Path\":\"shop/app\",\"Included file names\":\"**.java\","
				+ "\"Default branch name\":\"master\"}}," : "";
		return SERVER.send(SERVER.request("projects").header("Content-Type", "application/json").POST(
				HttpRequest.BodyPublishers.ofString("{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],"
						+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],"
						+ "\"branchingConfiguration\":{\"branchConfigurations\":[{\"branchPattern\":\".*\","
						+ "\"timespan\":\"10 years\"}]},\"connectors\":[" + repository + "{\"type\":"
						+ "\"Azure DevOps Boards\",\"connectorIdentifierOptionName\":\"Issue Connector Identifier\","
						+ "\"options\":{\"Issue Connector Identifier\":\"boards\",\"Account\":\"" + name
						+ "-account\",\"Projects\":\"shop\"}}]}")), "admin:" + SERVER.adminKey);
	}
}
