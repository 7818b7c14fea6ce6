package com.melnevo.ide.intellij.findings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.melnevo.config.MelnevoConfig;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.findings.window.FindingsToolWindowFactory;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.TreeTablePanel;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.ui.RunningServer;

import jakarta.enterprise.inject.spi.CDI;

/**
 * The host's part against the running server: the plug-in knows the server, a folder is mapped to a project, the
 * refresh action fills the findings tool window with the open file's findings, and a tolerated finding is gone after
 * the next refresh.
 */
class FindingsToolWindowExampleTest {

	private static final String PROJECT = "ide-example";

	@TempDir
	Path dir;

	/** Shows the file's findings; after tolerating one, the refreshed window lists only the other. */
	@Test
	void refreshShowsFindingsAndToleratedOneIsGone() throws Exception {
		RunningServer server = RunningServer.get();
		createAnalysedProject(server);
		// the user adds the running server in the plug-in's settings
		IMelnevoServerManager servers = IntellijServiceRegistry.forApplicationScope()
				.getService(IMelnevoServerManager.class);
		List<NamedServerDetails> known = new ArrayList<>(servers.getServers());
		known.add(new NamedServerDetails("example", server.api.replace("api/", ""), "admin", server.adminKey));
		servers.setServers(known);
		new MelnevoConfig(dir.resolve(MelnevoConfig.FILE_NAME), server.api.replace("api/", ""), PROJECT, "main", null)
				.write();
		Files.createDirectories(dir.resolve("src"));
		Files.writeString(dir.resolve("src/Cart.java"), "class Cart {\n\tint total;\n\tString name;\n}\n");

		Project project = new Project("example", dir.toString());
		ToolWindowEx window = new ToolWindowEx("Findings");
		new FindingsToolWindowFactory().createToolWindowContent(project, window);
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(dir.resolve("src/Cart.java").toString());
		FileEditorManager.getInstance(project).openFile(file, true);
		JPanel editor = new EditorPanel(project, file);
		// the editor has the keyboard focus, as after the user clicked into it
		KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return editor;
			}
		});
		try {
			refreshAndTolerate(project, editor, file, find(window.getComponent(), TreeTablePanel.class));
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(focus);
		}
	}

	/** Refreshes, tolerates the finding "Field total unused" and refreshes again. */
	private static void refreshAndTolerate(Project project, JComponent editor, VirtualFile file,
			TreeTablePanel panel) throws Exception {
		refresh(project, editor, file);
		assertEquals(List.of("Field name unused", "Field total unused"), messages(panel));

		DefaultMutableTreeNode total = Collections.list(panel.getRootNode().preorderEnumeration()).stream()
				.map(DefaultMutableTreeNode.class::cast).filter(node -> node.getUserObject() instanceof Finding finding
						&& finding.getMessage().equals("Field total unused")).findFirst().orElseThrow();
		SwingUtilities.invokeAndWait(() -> { // the user clicks the finding's row
			TreePath path = new TreePath(total.getPath());
			panel.getTreeTable().getTree().expandPath(path.getParentPath());
			int row = panel.getTreeTable().getTree().getRowForPath(path);
			panel.getTreeTable().setRowSelectionInterval(row, row);
		});
		DialogBuilder.answerNext(DialogBuilder.OK_EXIT_CODE);
		AnAction tolerate = ActionManager.getInstance().getAction("com.melnevo.ide.intellij.actions.tolerateFinding");
		tolerate.actionPerformed(AnActionEvent.createFromAnAction(tolerate, null, "example", id -> CommonDataKeys.PROJECT
				.is(id) ? project : DataManager.getInstance().getDataContext(panel.getTreeTable()).getData(id)));
		integrateStagedExclusions();

		refresh(project, editor, file);
		assertEquals(List.of("Field name unused"), messages(panel));
	}

	/** Runs the refresh action in the editor's context and waits until the window shows the fetched findings. */
	private static void refresh(Project project, JComponent editor, VirtualFile file) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		List<String> failures = Collections.synchronizedList(new ArrayList<>());
		IFindingFetchStateService states = IntellijServiceRegistry.forProjectScope(project)
				.getService(IFindingFetchStateService.class);
		IFindingsListener listener = new IFindingsListener() {
			@Override
			public void onFindingsFetchSucceeded(ResourceReference resource, List<Finding> findings) {
				done.countDown();
			}

			@Override
			public void onFindingsFetchFailed(ResourceReference resource, EFindingFetchError error, String message) {
				failures.add(error + ": " + message);
				done.countDown();
			}

			@Override
			public void onFindingsFetchStarted(ResourceReference resource) {
				// only the end counts
			}

			@Override
			public void onFindingsFetchOutdated(ResourceReference resource) {
				// fetched again by the window
			}
		};
		states.addListener(listener);
		AnAction refresh = ActionManager.getInstance().getAction("com.melnevo.ide.intellij.actions.refreshFindings");
		refresh.actionPerformed(AnActionEvent.createFromAnAction(refresh, null, "example",
				DataManager.getInstance().getDataContext(editor)));
		try {
			assertEquals(true, done.await(60, TimeUnit.SECONDS), "no findings fetched for " + file);
			assertEquals(List.of(), failures);
		} finally {
			states.removeListener(listener);
		}
		EventQueue.invokeAndWait(() -> {
		});
	}

	/** Returns the messages of the findings the window lists, sorted. */
	private static List<String> messages(TreeTablePanel panel) {
		List<String> messages = new ArrayList<>();
		for (Object node : Collections.list(panel.getRootNode().preorderEnumeration())) {
			if (((DefaultMutableTreeNode) node).getUserObject() instanceof Finding finding) {
				messages.add(finding.getMessage());
			}
		}
		Collections.sort(messages);
		return messages;
	}

	/** Creates the project through the API and stores the results of an analysis of src/Cart.java on main. */
	private static void createAnalysedProject(RunningServer server) throws Exception {
		HttpResponse<String> response = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\": \"" + PROJECT
						+ "\", \"publicIds\": [\"" + PROJECT + "\"], \"codeScopes\": [{\"name\": \"Default\", "
						+ "\"profile\": \"Java (default)\"}]}")), "admin:" + server.adminKey);
		assertEquals(201, response.statusCode(), response.body());
		// the analysis (which needs a licence) leaves the commit and the tracked findings of the file in these indexes
		ProjectStorageSystem storage = storage();
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		CommitDescriptorIndex commits = storage.openProjectIndex(CommitDescriptorIndex.class, null);
		commits.insertCommit(new ParentedCommitDescriptor(commit));
		commits.setDefaultBranchName("main");
		HistoryAccessOption write = HistoryAccessOption.readHeadWriteTimestamp("main", commit.getTimestamp());
		String type = IndexFinding.makeFindingTypeId("Unused code", "Unused fields");
		storage.openProjectIndex(FindingsSchemaIndex.class, null).setFindingTypeDescriptions(CodeScopeName.DEFAULT,
				PairList.from(type, new FindingTypeDescription("Unused field", "A field nobody reads",
						EAnalysisTool.MELNEVO)));
		ArrayList<TrackedFinding> findings = new ArrayList<>(List.of(finding(type, "f1", "Field total unused", 2),
				finding(type, "f2", "Field name unused", 3)));
		storage.openProjectIndex(TrackedFindingsIndex.class, write)
				.setFindings(PairList.from("src/Cart.java", findings));
		storage.openProjectIndex(TrackedFindingsByIdIndex.class, write).setFindings(findings);
	}

	private static TrackedFinding finding(String type, String id, String message, int line) {
		int separator = type.indexOf('/');
		return new TrackedFinding(type.substring(separator + 1), type.substring(0, separator), message,
				new TextRegionLocation("src/Cart.java", 0, 10, line, line), id, new CommitDescriptor("main", 1000),
				null, CodeScopeName.DEFAULT);
	}

	/**
	 * Applies the exclusions the tolerate request staged to the blacklist index of main, as the analysis's content
	 * updater does with the staged commits.
	 */
	private static void integrateStagedExclusions() throws Exception {
		ProjectStorageSystem storage = storage();
		FindingBlacklistStagingIndex staging = storage.openProjectIndex(FindingBlacklistStagingIndex.class, null);
		long deadline = System.currentTimeMillis() + 30_000;
		while (staging.getCommits().isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(1, staging.getCommits().size(), "nothing staged by the tolerate action");
		FindingBlacklistCommit staged = staging.tryGetExternalUpload(staging.getCommits().iterator().next())
				.orElseThrow();
		FindingBlacklistIndex blacklist = storage.openProjectIndex(FindingBlacklistIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 2000));
		staged.getBlacklistEvents().forEach(event -> {
			try {
				blacklist.setBlacklistInfos(PairList.from(event.getFindingId(), event.getBlacklistInfo().orElseThrow()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		storage.openProjectIndex(CommitDescriptorIndex.class, null)
				.insertCommit(new ParentedCommitDescriptor(new CommitDescriptor("main", 2000),
						new CommitDescriptor("main", 1000)));
	}

	private static ProjectStorageSystem storage() throws Exception {
		IndexLayer indexLayer = CDI.current().select(IndexLayer.class).get();
		return indexLayer.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(PROJECT))
				.getInternalId());
	}

	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof java.awt.Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The editor of the open file, as the host's editor gives its project and file to the data context. */
	private static final class EditorPanel extends JPanel implements DataProvider {

		private final Project project;
		private final VirtualFile file;

		EditorPanel(Project project, VirtualFile file) {
			this.project = project;
			this.file = file;
		}

		@Override
		public Object getData(String dataId) {
			if (CommonDataKeys.PROJECT.is(dataId)) {
				return project;
			}
			return CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file : null;
		}
	}
}
