/*
 * Provides a tool window listing findings for the file selected in the editor, grouped in a tree
 * by remote resource. A Swing timer polls the selection, and when the followed file changes, on a
 * direct refresh or on a preference change, a FetchFindingsTask is started for that single
 * resource, which is remembered as in flight. Fetch callbacks that report any other resource are
 * ignored. A success rebuilds the tree on the UI thread, a failure stops the busy indicator, and
 * an outdated notice triggers a new fetch. initToolWindow creates the timer and registers the
 * listeners that dispose later removes.
 */
package com.melnevo.ide.intellij.findings.window;

import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.TimerUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.findings.tasks.FetchFindingsTask;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.intellij.IntelliJVersionCompatibilityUtils;
import com.melnevo.ide.intellij.actions.StatusAction;
import com.melnevo.ide.intellij.findings.actions.RefreshFindingsAction;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.SelectionUtils;
import com.melnevo.ide.intellij.util.ui.DoubleClickOpenHandler;
import com.melnevo.ide.intellij.util.ui.TreeColumnToolWindowBase;
import com.melnevo.ide.intellij.util.ui.TreeTableViewExpander;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.guieffect.qual.UIType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The actual tool window that shows findings for files.
 */
@UIType
public class FindingsToolWindow extends TreeColumnToolWindowBase implements IFindingsListener,
		RefreshFindingsAction.IRefreshFindingsListener, DataProvider {

	/**
	 * The timer delay in milliseconds between selection checks.
	 */
	private static final int POLLING_INTERVAL = 100;
	private final Project project;
	/**
	 * The connection is opened in the constructor, subscribed to the refresh topic in
	 * initToolWindow and disconnected in dispose.
	 */
	private final MessageBusConnection messageBusConnection;
	private final IServiceRegistry serviceRegistry;
	private final ITaskExecutor taskExecutor;
	private final IFindingFetchStateService findingStateService;
	/**
	 * Holds the last file a fetch was attempted for. Polls skip that file, and getData hands it to
	 * actions. refreshFindings clears it to force a new fetch.
	 */
	@Nullable
	private VirtualFile currentlySelectedFile;
	/**
	 * Only callbacks for this resource affect the window. Each new fetch replaces it, so results
	 * of an earlier fetch that arrive late are dropped.
	 */
	private ResourceReference inFlightResource;
	private Timer timer;

	public FindingsToolWindow(@NotNull Project project) {
		super(project, "findingsWindowColumns",
			  FindingsColumnInfos.TREE, FindingsColumnInfos.CATEGORY, FindingsColumnInfos.GROUP,
			  FindingsColumnInfos.LINES);
		this.project = project;
		messageBusConnection = project.getMessageBus().connect();

		serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		this.taskExecutor = serviceRegistry.getService(ITaskExecutor.class);
		this.findingStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	@Override
	protected void initToolWindow(@NotNull ToolWindow toolWindow) {
		super.initToolWindow(toolWindow);
		// The popup menu and the double-click handler attach the same action group to the tree
		// table.
		IntelliJVersionCompatibilityUtils.installPopupMenu(panel.getTreeTable(),
														   "com.melnevo.ide.intellij.actionGroups.melnevoResults",
														   FindingsToolWindow.class.getSimpleName());
		DoubleClickOpenHandler
				.installDoubleClickHandler(panel.getTreeTable(),
										   "com.melnevo.ide.intellij.actionGroups.melnevoResults",
										   FindingsToolWindow.class.getSimpleName());
		// This registration passes no resource, unlike the status bar widget's, so the callbacks
		// filter on inFlightResource themselves.
		findingStateService.addListener(this);
		messageBusConnection.subscribe(RefreshFindingsAction.REFRESH_FINDINGS_TOPIC, this);
		// Every tick calls checkUpdate, which returns early unless following the selected resource
		// is enabled.
		timer = TimerUtil.createNamedTimer(getClass().getName(), POLLING_INTERVAL,
										   actionEvent -> checkUpdate());
		timer.start();
	}

	@Override
	public void dispose() {
		timer.stop();
		messageBusConnection.disconnect();
		findingStateService.removeListener(this);
		super.dispose();
	}

	@Override
	protected ActionToolbar createToolbar() {
		ActionManager actionManager = ActionManager.getInstance();
		DefaultActionGroup actionGroup = new DefaultActionGroup();

		StatusAction statusAction = new StatusAction(project);
		actionGroup.add(statusAction);

		actionGroup.addSeparator();
		actionGroup.add(actionManager.getAction("com.melnevo.ide.intellij.actionGroups.findingsFetching"));

		actionGroup.addSeparator();
		TreeTableViewExpander expander = new TreeTableViewExpander(panel.getTreeTable());
		actionGroup.addAction(CommonActionsManager.getInstance().createExpandAllAction(expander, panel));
		actionGroup.addAction(CommonActionsManager.getInstance().createCollapseAllAction(expander, panel));

		// The last argument is the horizontal flag, so the toolbar is laid out vertically.
		return actionManager.createActionToolbar("FindingsToolWindow", actionGroup, false);
	}

	private void doUpdateFindings(List<Finding> findings) {
		// Yields one group node per remote resource with its findings as leaves. For example,
		// three findings in A and one in B give two group nodes with 3 and 1 children. Group order
		// follows the map's iteration order.
		Map<RemoteResourceReference, List<Finding>> map = findings.stream()
				.collect(Collectors.groupingBy(Finding::getRemoteResource));

		DefaultMutableTreeNode rootNode = panel.getRootNode();
		// Clearing the root first means each successful fetch replaces the whole tree rather than
		// adding to it.
		rootNode.removeAllChildren();

		for (Map.Entry<RemoteResourceReference, List<Finding>> entry : map.entrySet()) {
			RemoteResourceReference remoteResource = entry.getKey();

			DefaultMutableTreeNode remoteResourceNode = new DefaultMutableTreeNode(remoteResource);
			for (Finding finding : entry.getValue()) {
				// Passing false makes finding nodes leaves that cannot take children.
				remoteResourceNode.add(new DefaultMutableTreeNode(finding, false));
			}

			rootNode.add(remoteResourceNode);
		}

		// The reload must follow the structural changes for the tree table to show them, and
		// expanding only makes sense afterwards.
		panel.reload();

		if (uiPreferences.isFindingsWindowAutoExpanded()) {
			TreeUtil.expandAll(panel.getTreeTable().getTree());
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch (event.getPropertyName()) {
			case "followSelectedResource":
				checkUpdate();
				break;
			case "automaticPreCommitAnalysisEnabled":
				// Calls the two-argument overload directly, so the same file is fetched again with
				// the new pre-commit choice without passing the same-file check.
				fetchFindingsForCurrentFile(INotificationService.ECause.INDIRECT,
						uiPreferences.isAutomaticPreCommitAnalysisEnabled());
				break;
			default:
				super.propertyChange(event);
				break;
		}
	}

	@SafeEffect
	@Nullable
	@Override
	public Object getData(@NotNull String dataId) {
		// This exposes the followed file to actions under the VIRTUAL_FILE key and answers null
		// for every other key.
		if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
			return currentlySelectedFile;
		}
		return null;
	}

	/**
	 * Refresh the findings for the current file.
	 */
	@Override
	public void refreshFindings() {
		// A direct refresh fetches again, also for the file fetched last.
		currentlySelectedFile = null;
		// Besides bypassing the same-file check, the DIRECT cause makes doFetchFindings ignore
		// cached findings.
		fetchFindingsForCurrentFile(INotificationService.ECause.DIRECT);
	}

	private void checkUpdate() {
		if (!uiPreferences.isFollowSelectedResource()) {
			return;
		}
		fetchFindingsForCurrentFile(INotificationService.ECause.INDIRECT);
	}

	/**
	 * Checks whether the file selection changed by the user and tries to fetch findings for the file the cursor was
	 * placed in.
	 */
	private void fetchFindingsForCurrentFile(INotificationService.ECause causeForFindingsFetch) {
		Optional<VirtualFile> selection = SelectionUtils.getCurrentlySelectedFile(project,
																				  toolWindow.getComponent());
		// With no selection, the previously followed file and its shown findings are kept.
		if (!selection.isPresent()) {
			return;
		}
		VirtualFile selectedFile = selection.get();

		if (selectedFile.equals(currentlySelectedFile)) {
			// we already fetched findings for this file. no need to do it again
			return;
		}
		// The file is remembered before it is known to map to a resource, so later polls also skip
		// a file that has no resource.
		currentlySelectedFile = selectedFile;
		fetchFindingsForCurrentFile(causeForFindingsFetch, uiPreferences.isAutomaticPreCommitAnalysisEnabled());
	}

	private void fetchFindingsForCurrentFile(INotificationService.ECause causeForFindingsFetch,
			boolean usePreCommitBranch) {
		// This is null after refreshFindings when nothing is selected, or before any file was
		// followed, as when a preference change arrives first.
		if (currentlySelectedFile == null) {
			return;
		}
		ResourceReference resource = ResourceReferences.fromVirtualFile(currentlySelectedFile).orElse(null);
		if (resource == null) {
			return;
		}
		doFetchFindings(resource, causeForFindingsFetch, usePreCommitBranch);
	}

	private void doFetchFindings(ResourceReference resource, INotificationService.ECause causeForFindingsFetch,
			boolean usePreCommitBranch) {
		// The field is set before the task is submitted so that the task's callbacks pass the
		// in-flight filter.
		inFlightResource = resource;
		// Only a user-driven DIRECT fetch bypasses the cache. Polls and refetches after an
		// outdated notice are INDIRECT.
		boolean ignoreCachedFindings = causeForFindingsFetch == INotificationService.ECause.DIRECT;
		taskExecutor.execute(new FetchFindingsTask(
				serviceRegistry, Collections.singleton(inFlightResource), usePreCommitBranch,
				causeForFindingsFetch, ignoreCachedFindings));
	}

	private boolean isNotCurrentFlightResource(ResourceReference resource) {
		// While no fetch has been started, inFlightResource is null and every callback is ignored.
		return inFlightResource == null || !inFlightResource.equals(resource);
	}

	@SafeEffect
	@Override
	public void onFindingsFetchStarted(ResourceReference resource) {
		if (isNotCurrentFlightResource(resource)) {
			return;
		}
		panel.setPaintBusy(true);
	}

	@SafeEffect
	@Override
	public void onFindingsFetchSucceeded(@Nullable ResourceReference resource, List<Finding> findings) {
		if (isNotCurrentFlightResource(resource)) {
			return;
		}
		// The tree rebuild is queued to the UI thread, but the busy flag is cleared at once,
		// possibly before the rebuild runs.
		ApplicationManager.getApplication().invokeLater(() -> doUpdateFindings(findings));
		panel.setPaintBusy(false);
	}

	@SafeEffect
	@Override
	public void onFindingsFetchFailed(@Nullable ResourceReference resource, EFindingFetchError error,
									  @Nullable String errorMessage) {
		if (isNotCurrentFlightResource(resource)) {
			return;
		}
		panel.setPaintBusy(false);
	}

	@SafeEffect
	@Override
	public void onFindingsFetchOutdated(ResourceReference resource) {
		if (isNotCurrentFlightResource(resource)) {
			return;
		}
		// Outdated findings for the followed resource trigger an immediate INDIRECT refetch with
		// the current pre-commit preference.
		doFetchFindings(resource, INotificationService.ECause.INDIRECT,
				uiPreferences.isAutomaticPreCommitAnalysisEnabled());
	}
}
