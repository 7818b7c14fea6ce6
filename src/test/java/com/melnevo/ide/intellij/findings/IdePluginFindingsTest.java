/*
 * Tests the IntelliJ plug-in's findings features against the running server. setUp calls
 * analysedCheckout to build an analysed Git checkout, registers the server with the plug-in's
 * server manager and writes a config file into the checkout; the static project and file it sets
 * are shared by every test. Each test fetches the file's findings through fetch, which runs the
 * plug-in's fetch task and waits for the listener's callback. The tests then check editor
 * highlighters, the status bar tooltip, or the server's staged exclusion together with the
 * notification. send and storage reach the server as admin over HTTP and directly through its
 * index layer.
 */
package com.melnevo.ide.intellij.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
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
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.findings.highlighting.FindingGutterRenderer;
import com.melnevo.ide.intellij.findings.highlighting.FindingRenderer;
import com.melnevo.ide.intellij.findings.statusbar.FindingsFetchStateWidgetFactory;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/**
 * The plug-in's findings jobs against the running server, on the checkout of a Git project the server analysed (its
 * file has an unwanted import): editor gutter marks, the status bar widget and flagging a finding as false positive
 * (with its notification).
 */
public class IdePluginFindingsTest {

	/**
	 * Public id of the server project behind the checkout that setUp builds; storage() resolves
	 * the same id.
	 */
	private static final String PROJECT = "ide-plugin-jobs";

	/**
	 * Set once in setUp and then read by every test; file is src/Other.java of the checkout.
	 */
	private static Project project;
	private static VirtualFile file;

	@BeforeAll
	static void setUp() throws Exception {
		RunningServer server = RunningServer.get();
		Path dir = analysedCheckout(PROJECT);
		// The new server entry is appended to the servers already known rather than replacing
		// them; the base URL is the API URL with "api/" stripped.
		IMelnevoServerManager servers = IntellijServiceRegistry.forApplicationScope()
				.getService(IMelnevoServerManager.class);
		List<NamedServerDetails> known = new ArrayList<>(servers.getServers());
		known.add(new NamedServerDetails("jobs", server.api.replace("api/", ""), "admin", server.adminKey));
		servers.setServers(known);
		// Written into the checkout root, it names the server URL, the project PROJECT and the
		// branch master for the files below it.
		new MelnevoConfig(dir.resolve(MelnevoConfig.FILE_NAME), server.api.replace("api/", ""), PROJECT, "master",
				null).write();
		// The project's base path is the checkout directory, where the config file lies.
		project = new Project("jobs", dir.toString());
		file = LocalFileSystem.getInstance().findFileByPath(dir.resolve("src/Other.java").toString());
	}

	/**
	 * Returns a new Git checkout (branch master, and the given branches, each with an empty commit after master's,
	 * analysed as branches) whose src/Other.java has an unwanted import, after creating the project of that name on it
	 * through the API and running its jobs (retrieval to analysis).
	 */
	public static Path analysedCheckout(String name, String... branches) throws Exception {
		Path dir = Files.createTempDirectory(name);
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/Other.java"), "import sun.misc.Unsafe;\n\npublic class Other {\n}\n");
		// The initial branch is master so that it matches the project's "Default branch name"
		// option.
		try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("master").call()) {
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first").call();
			// Each extra branch starts at master and gets an empty commit, so it has master's
			// files but a commit of its own.
			for (String branch : branches) {
				git.checkout().setCreateBranch(true).setStartPoint("master").setName(branch).call();
				git.commit().setAllowEmpty(true).setMessage(branch).call();
			}
			// The checkout is left on master, the branch the config file and the callers use.
			git.checkout().setName("master").call();
		}
		// A fresh temp directory for server clones is set on every call; 204 is the expected
		// no-content answer.
		assertEquals(204, send("PUT", "options/server/git.clone.directory", "{\"cloneDirectory\":\""
				+ Files.createTempDirectory("ide-clones") + "\"}"));
		// The credentials take the project's name and the checkout's file URI with an empty user
		// and password; the connector below refers to them through "Account".
		assertEquals(204, send("POST", "external-credentials", "{\"credentialsName\":\"" + name + "\",\"uri\":\""
				+ dir.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}"));
		// Only .java files are included; "Enable branch analysis" is added only when branches were
		// given, so a plain call analyses master alone.
		assertEquals(201, send("POST", "projects", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name
				+ "\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"" + name + "\",\"Included file names\":\"**.java\","
				+ (branches.length > 0 ? "\"Enable branch analysis\":\"true\"," : "")
				+ "\"Default branch name\":\"master\"}}]}"));
		// Runs the project's queued server jobs so that the checkout is retrieved and analysed
		// before the directory is returned.
		ServerWorker.runJobs(name, 500);
		return dir;
	}

	/** The fetched findings of the file open in the editor get highlighters with gutter marks on their lines. */
	@Test
	void fetchedFindingsAreMarkedInEditorGutter() throws Exception {
		// The renderer is attached to the project first, then the file is opened, and only then
		// are findings fetched.
		new FindingRenderer().projectOpened(project);
		EditorEx editor = FileEditorManager.getInstance(project).openFile(file, true);
		fetch(project);
		// The empty runnable returns only after every event already on the AWT queue has run,
		// including UI updates that follow the fetch.
		EventQueue.invokeAndWait(() -> {
		});
		// "import sun.misc.Unsafe;" is 23 characters, and with two newlines the class line starts
		// at offset 25, so the expected offsets are 0 and 25.
		RangeHighlighter[] highlighters = editor.getMarkupModel().getAllHighlighters();
		// the unwanted import on line 1, the missing comment of the type on line 3
		assertEquals(List.of(0, 25), Arrays.stream(highlighters).map(RangeHighlighter::getStartOffset).sorted()
				.toList());
		// Every highlighter, not just one, must carry the plug-in's gutter renderer.
		assertTrue(Arrays.stream(highlighters)
				.allMatch(highlighter -> highlighter.getLineMarkerRenderer() instanceof FindingGutterRenderer));
	}

	/** The status bar widget follows the fetch state of the selected file. */
	@Test
	void statusBarWidgetShowsFetchState() throws Exception {
		// A separate project on the same checkout, so its widget starts with no file selected.
		Project opened = new Project("widget", project.getBasePath());
		StatusBarWidget widget = new FindingsFetchStateWidgetFactory().getWidget(opened);
		new StatusBar().addWidget(widget);
		// The tooltip steps from "No resource selected" to "Not yet fetched" after the file is
		// opened, then to "Successful" after the fetch.
		assertEquals("No resource selected", widget.getPresentation().getTooltipText());
		FileEditorManager.getInstance(opened).openFile(file, true);
		assertEquals("Not yet fetched", widget.getPresentation().getTooltipText());
		fetch(opened);
		EventQueue.invokeAndWait(() -> {
		});
		assertEquals("Successful", widget.getPresentation().getTooltipText());
	}

	/** Flagging a finding as false positive stages the exclusion on the server and notifies the user. */
	@Test
	void findingFlaggedAsFalsePositive() throws Exception {
		// fetch has already asserted that this finding exists, so orElseThrow fails only if that
		// check changes.
		Finding finding = fetch(project).stream().filter(f -> f.getMessage().equals("Unwanted import")).findFirst()
				.orElseThrow();
		// The next dialog shown is answered with OK, so the action goes on without user input.
		DialogBuilder.answerNext(DialogBuilder.OK_EXIT_CODE);
		AnAction flag = ActionManager.getInstance()
				.getAction("com.melnevo.ide.intellij.actions.flagFindingAsFalsePositive");
		// The data context answers the project and the selected finding and gives null for any
		// other key.
		flag.actionPerformed(AnActionEvent.createFromAnAction(flag, null, "jobs",
				id -> CommonDataKeys.PROJECT.is(id) ? project : PlatformDataKeys.SELECTED_ITEM.is(id) ? finding : null));
		// Read directly from the server's storage of PROJECT, not through the API.
		FindingBlacklistStagingIndex staging = storage().openProjectIndex(FindingBlacklistStagingIndex.class, null);
		// One 30 s deadline is shared by both waits below.
		long deadline = System.currentTimeMillis() + 30_000;
		// Polls every 100 ms; if no commit appears in time, iterator().next() below throws and
		// fails the test.
		while (staging.getCommits().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// The first staged upload must hold exactly one exclusion event, of type FALSE_POSITIVE.
		assertEquals(List.of(EFindingBlacklistType.FALSE_POSITIVE),
				staging.tryGetExternalUpload(staging.getCommits().iterator().next()).orElseThrow()
						.getBlacklistEvents().stream()
						.map(event -> event.getBlacklistInfo().orElseThrow().getType()).toList());
		// Waits for the notification "Finding blacklisted: Unwanted import".
		while (Notification.getEventLog().stream()
				.noneMatch(n -> n.getContent().equals("Finding blacklisted: " + finding.getMessage()))) {
			assertTrue(System.currentTimeMillis() < deadline, "no notification of the flagged finding");
			Thread.sleep(100);
		}
	}

	/** Fetches the file's findings in the project through the plug-in's fetch task and returns them. */
	private static List<Finding> fetch(Project project) throws Exception {
		// Services are taken from the project scope, so the fetch and state tracking belong to the
		// given project.
		IServiceRegistry registry = IntellijServiceRegistry.forProjectScope(project);
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElseThrow();
		// Completed by whichever listener callback fires first; later completions are ignored.
		CompletableFuture<List<Finding>> result = new CompletableFuture<>();
		IFindingsListener listener = new IFindingsListener() {
			@Override
			public void onFindingsFetchSucceeded(ResourceReference fetched, List<Finding> findings) {
				result.complete(findings);
			}

			@Override
			public void onFindingsFetchFailed(ResourceReference fetched, EFindingFetchError error, String message) {
				// A failed fetch becomes an AssertionError, which result.get rethrows wrapped in
				// an ExecutionException.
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
		};
		// The listener is added before the task runs so that its end cannot be missed.
		IFindingFetchStateService states = registry.getService(IFindingFetchStateService.class);
		states.addListener(resource, listener);
		try {
			// The fetch task runs for this one resource only, with cause DIRECT.
			registry.getService(ITaskExecutor.class).execute(new FetchFindingsTask(registry, Set.of(resource), false,
					INotificationService.ECause.DIRECT, true));
			// Waits at most 60 s; on timeout a TimeoutException ends the test.
			List<Finding> findings = result.get(60, TimeUnit.SECONDS);
			assertTrue(findings.stream().anyMatch(finding -> finding.getMessage().equals("Unwanted import")),
					findings.toString());
			return findings;
		} finally {
			// Removed in finally so that a fetch that failed or timed out does not leave the
			// listener registered for later fetches.
			states.removeListener(resource, listener);
		}
	}

	/**
	 * Sends the JSON with the given method and admin credentials and returns only the status code.
	 */
	private static int send(String method, String path, String json) throws Exception {
		RunningServer server = RunningServer.get();
		return server.send(server.request(path).header("Content-Type", "application/json").method(method,
				HttpRequest.BodyPublishers.ofString(json)), "admin:" + server.adminKey).statusCode();
	}

	/**
	 * The public id PROJECT is resolved to the internal id that the storage system is opened with.
	 */
	private static ProjectStorageSystem storage() throws Exception {
		IndexLayer indexLayer = RunningServer.get().container.select(IndexLayer.class).get();
		return indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(PROJECT))
				.getInternalId());
	}
}
