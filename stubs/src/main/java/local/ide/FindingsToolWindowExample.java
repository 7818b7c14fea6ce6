/*
 * Example host of the IDE plug-in (parts 011/012), run against a running server: it does the IDE's part with the IDE
 * host stand-in (com.intellij.*) and no more. It creates the plug-in's services as the host does (from
 * META-INF/plugin.xml), registers the server in the plug-in's server manager, maps a project folder (.melnevo.toml),
 * opens a file, runs the refresh action and prints what the findings tool window holds, tolerates the first finding
 * and refreshes until the window no longer lists it. The server must have analysed the project (an unlicensed server
 * runs no analyses, and the window stays empty).
 */
package local.ide;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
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
import com.intellij.ui.content.Content;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.melnevo.config.MelnevoConfig;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.intellij.findings.window.FindingsToolWindowFactory;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.TreeTablePanel;

/** Runs the plug-in's refresh and tolerate actions on a file of an analysed project and prints the findings window. */
public final class FindingsToolWindowExample {

	private static final String ACTIONS = "com.melnevo.ide.intellij.actions.";

	private FindingsToolWindowExample() {
	}

	/**
	 * Arguments: server URL, user, access key, project id, project folder (a checkout of the project), file (relative
	 * to the folder) and, optionally, the branch (else the folder's checked out branch).
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.err.println("Arguments: <server URL> <user> <access key> <project id> <folder> <file> [<branch>]");
			return;
		}
		Path folder = Path.of(args[4]).toAbsolutePath();
		IMelnevoServerManager servers = IntellijServiceRegistry.forApplicationScope()
				.getService(IMelnevoServerManager.class);
		List<NamedServerDetails> known = new ArrayList<>(servers.getServers());
		known.add(new NamedServerDetails("example", args[0], args[1], args[2]));
		servers.setServers(known);
		new MelnevoConfig(folder.resolve(MelnevoConfig.FILE_NAME), args[0], args[3], args.length > 6 ? args[6] : null,
				null).write();

		Project project = new Project("example", folder.toString());
		ToolWindowEx window = new ToolWindowEx("Findings");
		new FindingsToolWindowFactory().createToolWindowContent(project, window);
		TreeTable table = find(window.getComponent(), TreeTablePanel.class).getTreeTable();
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(folder.resolve(args[5]).toString());
		FileEditorManager.getInstance(project).openFile(file, true);
		KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusEditor(project, file);
		try {
			refreshAndTolerate(project, file, table);
		} finally {
			for (Content content : window.getContentManager().getContents()) { // the user closes the window
				window.getContentManager().removeContent(content);
			}
			KeyboardFocusManager.setCurrentKeyboardFocusManager(focus);
		}
	}

	/**
	 * Refreshes and prints the window, tolerates the first finding listed and refreshes until the window no longer
	 * lists it (the server takes the exclusion in with its next jobs), at most two minutes, then prints it again.
	 */
	private static void refreshAndTolerate(Project project, VirtualFile file, TreeTable table) throws Exception {
		refresh(project, file);
		List<Finding> findings = print(table);
		if (findings.isEmpty()) {
			return;
		}
		Finding first = findings.get(0);
		EventQueue.invokeAndWait(() -> { // the user selects the finding's row
			int row = rows(table.getTree()).indexOf(first);
			table.setRowSelectionInterval(row, row);
		});
		DialogBuilder.answerNext(DialogBuilder.OK_EXIT_CODE); // the user confirms with an empty rationale
		AnAction tolerate = ActionManager.getInstance().getAction(ACTIONS + "tolerateFinding");
		int notifications = Notification.getEventLog().size();
		tolerate.actionPerformed(AnActionEvent.createFromAnAction(tolerate, null, "example", id -> CommonDataKeys.PROJECT
				.is(id) ? project : DataManager.getInstance().getDataContext(table).getData(id)));
		System.out.println("Tolerated: " + first.getMessage() + " (" + awaitNotification(notifications) + ")");

		long deadline = System.currentTimeMillis() + 120_000;
		do {
			Thread.sleep(1000);
			refresh(project, file);
		} while (rows(table.getTree()).contains(first) && System.currentTimeMillis() < deadline);
		print(table);
	}

	/** Gives the keyboard focus to the file's editor, which names its project and file in its data context. */
	private static void focusEditor(Project project, VirtualFile file) {
		JPanel editor = new EditorPanel(project, file);
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return editor;
			}
		});
	}

	/** Runs the refresh action and waits until the tool window shows the fetched findings of the file. */
	private static void refresh(Project project, VirtualFile file) throws Exception {
		ResourceReference resource = ResourceReferences.fromVirtualFile(file).orElseThrow();
		CompletableFuture<Void> fetched = new CompletableFuture<>();
		IFindingsListener listener = new IFindingsListener() {
			@Override
			public void onFindingsFetchSucceeded(ResourceReference reference, List<Finding> findings) {
				fetched.complete(null);
			}

			@Override
			public void onFindingsFetchFailed(ResourceReference reference, EFindingFetchError error, String message) {
				fetched.completeExceptionally(new IllegalStateException(error + ": " + message));
			}

			@Override
			public void onFindingsFetchStarted(ResourceReference reference) {
				// only the end counts
			}

			@Override
			public void onFindingsFetchOutdated(ResourceReference reference) {
				// the window fetches again
			}
		};
		// listeners of a single resource hear of a fetch after the window, so its update is queued before ours
		IFindingFetchStateService states = IntellijServiceRegistry.forProjectScope(project)
				.getService(IFindingFetchStateService.class);
		states.addListener(resource, listener);
		try {
			AnAction refresh = ActionManager.getInstance().getAction(ACTIONS + "refreshFindings");
			refresh.actionPerformed(AnActionEvent.createFromAnAction(refresh, null, "example",
					id -> CommonDataKeys.PROJECT.is(id) ? project : null));
			fetched.get(60, TimeUnit.SECONDS);
		} finally {
			states.removeListener(resource, listener);
		}
		EventQueue.invokeAndWait(() -> {
		});
	}

	/** Prints the rows of the tool window (files, and their findings with category, group and lines). */
	private static List<Finding> print(TreeTable table) throws Exception {
		List<Finding> findings = new ArrayList<>();
		EventQueue.invokeAndWait(() -> {
			System.out.println("Findings window:");
			List<Object> rows = rows(table.getTree());
			if (rows.isEmpty()) {
				System.out.println("  (empty)");
			}
			for (int row = 0; row < rows.size(); row++) {
				if (rows.get(row) instanceof Finding finding) {
					findings.add(finding);
					System.out.println("    " + finding.getMessage() + " | " + table.getValueAt(row, 1) + " | "
							+ table.getValueAt(row, 2) + " | line " + table.getValueAt(row, 3));
				} else if (rows.get(row) instanceof RemoteResourceReference resource) {
					System.out.println("  " + resource.getUniformPath());
				}
			}
		});
		return findings;
	}

	/** Returns the user objects of the tree's visible rows. */
	private static List<Object> rows(JTree tree) {
		List<Object> rows = new ArrayList<>();
		for (int row = 0; row < tree.getRowCount(); row++) {
			rows.add(((DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject());
		}
		return rows;
	}

	/** Waits for a notification after the given number of them and returns its text. */
	private static String awaitNotification(int seen) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60_000;
		while (Notification.getEventLog().size() == seen && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		List<Notification> log = Notification.getEventLog();
		return log.size() == seen ? "no answer" : log.get(seen).getContent();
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

	/** The editor of the open file: as the host's editor, it gives its project and file to the data context. */
	private static final class EditorPanel extends JPanel implements DataProvider {

		private static final long serialVersionUID = 1L;

		private final transient Project project;
		private final transient VirtualFile file;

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
