/*
 * Shows an icon and tooltip in the IDE status bar for the findings fetch state of the file
 * selected in the editor. On each editor selection change, the widget moves its listener
 * registration from the old resource to the new one, reads that resource's state from the fetch
 * state service and asks the status bar to repaint. The four listener callbacks re-read the state
 * for the resource they report and repaint again. getIcon and getTooltipText render only the
 * cached state field, which is set to null when the new selection has no resource reference.
 */
package com.melnevo.ide.intellij.findings.statusbar;

import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.EditorBasedWidget;
import com.intellij.util.Consumer;
import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.model.ResourceReferences;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;

import icons.MelnevoIcons;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;

import org.checkerframework.checker.guieffect.qual.SafeEffect;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FindingsFetchStateWidget extends EditorBasedWidget implements StatusBarWidget.IconPresentation,
		IFindingsListener {

	/**
	 * The constructor looks this service up once per project. The per-resource listener
	 * registrations and every state lookup go through it.
	 */
	private final @NonNull IFindingFetchStateService findingFetchStateService;
	/**
	 * This is the last state read for currentResource. It is null when the selected file maps to
	 * no resource, and getIcon and getTooltipText then show "not yet fetched" and "No resource
	 * selected".
	 */
	private @Nullable FindingFetchState state = null;
	/**
	 * Holds the resource this widget is registered on, kept so the registration can be removed
	 * again on the next selection change or in dispose.
	 */
	private @Nullable ResourceReference currentResource = null;

	protected FindingsFetchStateWidget(@NonNull Project project) {
		super(project);

		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		findingFetchStateService = serviceRegistry.getService(IFindingFetchStateService.class);
	}

	@Override
	public void selectionChanged(@NonNull final FileEditorManagerEvent event) {
		// The old registration must be dropped before currentResource is replaced. Otherwise
		// callbacks for a file no longer shown would keep overwriting state. On the first
		// selection, currentResource is still null and is passed as is.
		findingFetchStateService.removeListener(currentResource, this);

		// A file that cannot be turned into a resource reference yields null here.
		currentResource = ResourceReferences.fromVirtualFile(event.getNewFile()).orElse(null);
		if (currentResource != null) {
			state = findingFetchStateService.getFindingState(currentResource);
			findingFetchStateService.addListener(currentResource, this);
		} else {
			state = null;
		}

		updateWidget();
	}

	@Override
	public void dispose() {
		findingFetchStateService.removeListener(currentResource, this);

		super.dispose();
	}

	@Override
	public StatusBarWidget.IconPresentation getPresentation() {
		return this;
	}

	@Override
	public Icon getIcon() {
		if (state == null) {
			return MelnevoIcons.FetchStates.NOT_YET_FETCHED;
		}

		return FindingIcons.getIconFromState(state);
	}

	@Override
	public String getTooltipText() {
		if (state == null) {
			return "No resource selected";
		}
		// The checks run in a fixed order and the first predicate that holds picks the text. A
		// failure without a message falls back to "Unknown error".
		if (state.hasNotBeenFetched()) {
			return "Not yet fetched";
		}
		if (state.isPending()) {
			return "Pending";
		}
		if (state.isSuccessful()) {
			return "Successful";
		}
		if (state.isFailure()) {
			String message = state.getErrorMessage();
			return message != null ? message : "Unknown error";
		}
		if (state.isOutdated()) {
			return "Outdated";
		}
		// This is reached only when the state answers false to all five predicates.
		throw new IllegalArgumentException("Unknown state: " + state.toString());
	}

	@SafeEffect
	@Override
	public void onFindingsFetchStarted(ResourceReference resource) {
		// Each callback ignores its own arguments and re-reads the state from the service. The
		// tooltip's error message therefore comes from the stored state, not from the callback
		// parameters.
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchSucceeded(ResourceReference resource, List<Finding> findings) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchFailed(ResourceReference resource, EFindingFetchError error,
			@Nullable String message) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	@SafeEffect
	@Override
	public void onFindingsFetchOutdated(ResourceReference resource) {
		this.state = findingFetchStateService.getFindingState(resource);
		updateWidget();
	}

	/**
	 * Makes the status bar query getIcon and getTooltipText again for the widget registered under
	 * this ID.
	 */
	private void updateWidget() {
		myStatusBar.updateWidget(ID());
	}

	@Override
	public @Nullable Consumer<MouseEvent> getClickConsumer() {
		return null;
	}

	@Override
	public @NonNull String ID() {
		// The factory's constant is shared here, so updateWidget addresses exactly this widget.
		return FindingsFetchStateWidgetFactory.WIDGET_ID;
	}
}
