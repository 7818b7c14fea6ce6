/*
 * Commits a small Java file in a fresh Git checkout, creates a server project, registers the
 * server with the plug-in and writes a MelnevoConfig, then edits the file without committing it.
 * It uses the toggle action until automatic pre-commit analysis is switched on and runs a fetch
 * task with that setting. A listener completes a future with the outcome. The server under test
 * has no valid licence, so the test expects the fetch to fail with the licence message and then
 * polls the notification log for the licence-invalid description.
 */
package com.melnevo.ide.intellij.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.melnevo.config.MelnevoConfig;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.UiPreferences;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ui.RunningServer;

/** Pre-commit analysis from the plug-in, on an uncommitted change in a Git checkout mapped to a server project. */
class IdePreCommitTest {

	/**
	 * Used as the temporary directory prefix, as the project name and public id on the server, and
	 * as the project id in the config file.
	 */
	private static final String PROJECT = "ide-precommit";

	/**
	 * With the toggle switched on, fetching the changed file's findings goes to the server's pre-commit analysis, which
	 * stops at the licence check: the fetch fails with the licence message and the user is notified.
	 */
	@Test
	void changedFileStopsAtLicenceCheckOfPreCommitAnalysis() throws Exception {
		RunningServer server = RunningServer.get();
		Path checkout = Files.createTempDirectory(PROJECT);
		Path file = checkout.resolve("src/Other.java");
		try (Git git = Git.init().setDirectory(checkout.toFile()).setInitialBranch("master").call()) {
			// The directories are created inside the try, so the file exists before git add stages
			// everything.
			Files.createDirectories(file.getParent());
			Files.writeString(file, "public class Other {\n}\n");
			git.add().addFilepattern(".").call();
			// The committed version has no import, so the working copy written below differs from
			// master.
			git.commit().setMessage("first").call();
		}
		// Unlike analysedCheckout, this project has only a code scope and no connector, so the
		// server does not retrieve this checkout.
		createProject(server);

		IMelnevoServerManager servers = IntellijServiceRegistry.forApplicationScope()
				.getService(IMelnevoServerManager.class);
		List<NamedServerDetails> known = new ArrayList<>(servers.getServers());
		known.add(new NamedServerDetails("pre-commit", server.api.replace("api/", ""), "admin", server.adminKey));
		// Copies the known servers before appending, so servers that other tests registered stay
		// in the list.
		servers.setServers(known);
		new MelnevoConfig(checkout.resolve(MelnevoConfig.FILE_NAME), server.api.replace("api/", ""), PROJECT, "master",
				null).write();
		Files.writeString(file, "import sun.misc.Unsafe;\n\npublic class Other {\n}\n");
		Project project = new Project(PROJECT, checkout.toString());

		// The preference is read from the project's own service, so it is the same state the
		// toggle action changes for this project.
		UiPreferences preferences = project.getService(UiPreferences.class);
		AnAction toggle = ActionManager.getInstance()
				.getAction("com.melnevo.ide.intellij.actions.toggleAutomaticPreCommitAnalysis");
		// If before is false, one toggle turns the setting on. If it is true, the first toggle
		// turns it off, which still passes the assertion, and the second turns it back on. Either
		// way the setting is on afterwards.
		boolean before = preferences.isAutomaticPreCommitAnalysisEnabled();
		toggle.actionPerformed(AnActionEvent.createFromAnAction(toggle, null, "test",
				id -> CommonDataKeys.PROJECT.is(id) ? project : null));
		assertEquals(!before, preferences.isAutomaticPreCommitAnalysisEnabled());
		if (before) {
			toggle.actionPerformed(AnActionEvent.createFromAnAction(toggle, null, "test",
					id -> CommonDataKeys.PROJECT.is(id) ? project : null));
		}

		IServiceRegistry registry = IntellijServiceRegistry.forProjectScope(project);
		ResourceReference resource = ResourceReferences
				.fromVirtualFile(LocalFileSystem.getInstance().findFileByPath(file.toString())).orElseThrow();
		CompletableFuture<List<Finding>> result = new CompletableFuture<>();
		// The listener is added before the task is executed, so the end of the fetch cannot be
		// missed.
		registry.getService(IFindingFetchStateService.class).addListener(resource, new IFindingsListener() {
			@Override
			public void onFindingsFetchSucceeded(ResourceReference fetched, List<Finding> findings) {
				result.complete(findings);
			}

			@Override
			public void onFindingsFetchFailed(ResourceReference fetched, EFindingFetchError error, String message) {
				result.completeExceptionally(new AssertionError(error + ": " + message));
			}

			@Override
			public void onFindingsFetchStarted(ResourceReference fetched) {
				// only the end counts
			}

			@Override
			public void onFindingsFetchOutdated(ResourceReference fetched) {
				// not expected
			}
		});
		// the findings tool window fetches with the toggle's state
		registry.getService(ITaskExecutor.class).execute(new FetchFindingsTask(registry, Set.of(resource),
				preferences.isAutomaticPreCommitAnalysisEnabled(), INotificationService.ECause.DIRECT, true));
		// the server without a valid licence analyses no pre-commit upload: the plug-in refuses to upload and tells so
		ExecutionException refused = assertThrows(ExecutionException.class, () -> result.get(60, TimeUnit.SECONDS));
		// The cause is the listener's AssertionError, whose message is the error name and the
		// message joined by ": ", here NETWORK and the licence text.
		assertEquals("NETWORK: Pre-commit analysis aborted due to an invalid license", refused.getCause().getMessage());
		// A separate 10-second deadline, counted from after the fetch has failed.
		long deadline = System.currentTimeMillis() + 10_000;
		while (Notification.getEventLog().stream().noneMatch(notification -> notification.getContent()
				.contains(EMelnevoServerState.LICENSE_INVALID.getDescription()))) {
			assertTrue(System.currentTimeMillis() < deadline, "no notification of the invalid licence");
			Thread.sleep(100);
		}
	}

	/**
	 * Sends only a name, public id and code scope, and expects 201.
	 */
	private static void createProject(RunningServer server) throws Exception {
		assertEquals(201, send(server, "POST", "projects", "{\"name\":\"" + PROJECT + "\",\"publicIds\":[\"" + PROJECT
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}"));
	}

	/**
	 * Posts the JSON with the admin user and key and returns the status code.
	 */
	private static int send(RunningServer server, String method, String path, String json) throws Exception {
		return server.send(server.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey).statusCode();
	}
}
