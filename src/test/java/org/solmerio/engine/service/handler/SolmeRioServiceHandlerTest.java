/*
 * Checks the services of the older service framework by calling them over HTTP on the shared
 * running server. `get` and `withoutLogin` strip "api/" from the server's API URL, so these paths
 * reach the services at the server root rather than the REST API. `get` sends JSON-accepting
 * requests as admin, and `withoutLogin` sends browser-like requests with no credentials. Projects
 * are created, and the worker runs their jobs, before their project services are queried, so each
 * test builds its own state in that order.
 */
package org.solmerio.engine.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** The services of the older service framework answer through the running server. */
class SolmeRioServiceHandlerTest {

	/**
	 * On an analysed Git project, project services answer under {@code p/<project>/<id>} and global ones under
	 * {@code <id>}; a service's own method check answers 405, its licence check 403.
	 */
	@Test
	void olderServicesAnswerForAnalysedProject() throws Exception {
		RunningServer server = RunningServer.get();
		// The project must exist before its jobs can run. The services are queried only after
		// `runJobs` has returned more than zero for it.
		AnalyzedProject.create("older-git", "older@example.com");
		assertTrue(ServerWorker.runJobs("older-git", 500) > 0);

		// The token is URL-encoded "assignee=c", so the completions are asked for the value typed
		// after "assignee=".
		HttpResponse<String> completions = get(server, "p/older-git/issue-query-ac?token=assignee%3Dc");
		assertEquals(200, completions.statusCode(), completions.body());
		assertTrue(completions.body().contains("currentUser()"), completions.body());
		HttpResponse<String> groups = get(server, "language-analysis-groups?language=JAVA");
		assertEquals(200, groups.statusCode(), groups.body());
		assertTrue(groups.body().startsWith("["), groups.body());
		// Built by hand because `get` always sends GET. DELETE on task-tags must be refused by the
		// service's own method check, even with admin credentials.
		assertEquals(405, server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "")
				+ "p/older-git/task-tags")).DELETE(), "admin:" + server.adminKey).statusCode());
		// Admin credentials are sent here too, so the 403 cannot come from the user's permissions.
		assertEquals(403, get(server, "p/older-git/external-x-clones").statusCode());
		HttpResponse<String> users = get(server, "user-search-autocomplete?token=ADM");
		assertEquals(200, users.statusCode(), users.body());
		// other tests' users may match the token too
		assertTrue(users.body().contains("\"Default Administrator [admin]\""), users.body());
	}

	/**
	 * The external link of an ABAP file of an analysed project opens it in the ADT of the project's SAP system, once
	 * that is set; other files have none.
	 */
	@Test
	void externalLinkOpensAbapFileInSapSystem() throws Exception {
		RunningServer server = RunningServer.get();
		// Builds a one-commit Git repository on branch master holding a single ABAP file, which
		// the project's Git connector clones through its file URI.
		Path directory = Files.createTempDirectory("older-abap");
		Files.createDirectories(directory.resolve("src/ZPKG/PROG/ZORDER"));
		Files.writeString(directory.resolve("src/ZPKG/PROG/ZORDER/ZORDER.abap"), "REPORT zorder.\nWRITE 'order'.\n");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("order").call();
		}
		// A fresh clone directory is set before the connector is created, so the clone lands in an
		// empty place.
		assertEquals(204, post(server, "options/server/git.clone.directory", "PUT", "{\"cloneDirectory\":\""
				+ Files.createTempDirectory("older-clones") + "\"}"));
		// Empty username and password are enough for a local file URI. The name "older-abap" is
		// what the project's connector refers to as its Account.
		assertEquals(204, post(server, "external-credentials", "POST", "{\"credentialsName\":\"older-abap\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{\"connectorType\":"
				+ "\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}"));
		// "Included file names" of "**.abap" limits the analysed files to ABAP sources.
		assertEquals(201, post(server, "projects", "POST", "{\"name\":\"older-abap\",\"publicIds\":[\"older-abap\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"ABAP (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"older-abap\",\"Included file names\":\"**.abap\","
				+ "\"Default branch name\":\"master\"}}]}"));
		assertTrue(ServerWorker.runJobs("older-abap", 500) > 0);
		String link = "p/older-abap/external-link/src/ZPKG/PROG/ZORDER/ZORDER.abap";
		// With no SAP system set, the service answers a JSON null body rather than an error.
		assertEquals("null", get(server, link).body());

		// The SAP system option is written straight into the project's option index through the
		// server's own IndexLayer, not through a REST call.
		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		SAPSystemOption option = new SAPSystemOption();
		option.sapSystemId = "E11";
		ProjectOptionRegistry.getInstance().putOption("<p>", SAPSystemOption.OPTION_ID, null, option, indexLayer
				.openProjectIndex(indexLayer.resolveProject("older-abap"), ProjectOptionIndex.class, null));
		HttpResponse<String> adt = get(server, link);
		assertEquals(200, adt.statusCode(), adt.body());
		// The file ZORDER.abap under PROG becomes the lower-cased program "zorder" in a link with
		// start=1,0 on system E11.
		assertEquals("\"adt://E11/sap/bc/adt/programs/programs/zorder/source/main#start=1,0\"", adt.body());
		// A path that is not an ABAP file, and is not even in the repository, still answers null.
		assertEquals("null", get(server, "p/older-abap/external-link/src/Other.java").body());
	}

	/** The store export writes the chosen global store into the directory that follows the service id. */
	@Test
	void storeExportWritesStoreIntoDirectory() throws Exception {
		RunningServer server = RunningServer.get();
		Path directory = Files.createTempDirectory("older-export");
		// The target directory follows the service id in the path, and the store to export is
		// chosen by the query parameter.
		HttpResponse<String> export = get(server, "store-export/" + directory + "?store=users");
		assertEquals(200, export.statusCode(), export.body());
		// The export writes a file named after the store, here "users", into that directory.
		assertTrue(Files.size(directory.resolve("users")) > 0, export.body());
	}

	/**
	 * Services marked anonymous answer a browser without a login (the style sheet; the scripts, with a script they do
	 * not know); another service sends it to the login page.
	 */
	@Test
	void anonymousServicesAnswerWithoutLogin() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> css = withoutLogin(server, "melnevo_0.css");
		assertEquals(200, css.statusCode(), css.body());
		HttpResponse<String> script = withoutLogin(server, "javascripts/none_0.js");
		// The unknown script gives 400 with its own message instead of a login redirect, which
		// shows the anonymous service itself ran.
		assertEquals(400, script.statusCode(), script.body());
		assertTrue(script.body().contains("JavaScript not found: none_0.js"), script.body());
		HttpResponse<String> groups = withoutLogin(server, "language-analysis-groups?language=JAVA");
		// A service not marked anonymous answers the browser with a 303 to the login page,
		// carrying the requested target.
		assertEquals(303, groups.statusCode(), groups.body());
		assertTrue(groups.headers().firstValue("Location").orElseThrow().contains("login?target="));
	}

	/**
	 * Null credentials and an Accept of text/html make the request look like a browser with no
	 * login.
	 */
	private static HttpResponse<String> withoutLogin(RunningServer server, String path) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path))
				.header("Accept", "text/html"), null);
	}

	/**
	 * Returns only the status code. The method is passed as a string, so the same helper serves
	 * PUT and POST.
	 */
	private static int post(RunningServer server, String path, String method, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey).statusCode();
	}

	/**
	 * Sends GET to the server root as admin, asking for JSON.
	 */
	private static HttpResponse<String> get(RunningServer server, String path) throws Exception {
		return server.send(HttpRequest.newBuilder(URI.create(server.api.replace("api/", "") + path))
				.header("Accept", "application/json"), "admin:" + server.adminKey);
	}
}
