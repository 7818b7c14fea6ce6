/*
 * Shows one icon and text summing up the states of the configured servers, and opens the server
 * settings when clicked. Each update reads the server list and each server's last broadcast state
 * from the project-scope service registry, walking the servers in order until one is not
 * reachable.
 */
package com.melnevo.ide.intellij.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;
import com.melnevo.ide.intellij.servers.settings.MelnevoSettingsPage;

import java.util.Optional;

import icons.MelnevoIcons;

/**
 * Shows the state of the configured servers: the first server that is not reachable decides, and without servers the
 * plug-in counts as not configured. Clicking opens the server settings.
 */
public class StatusAction extends DumbAwareAction {

	private final Project project;

	/** Constructor. */
	public StatusAction(Project project) {
		// The text starts as the not-configured description and is replaced by the first update.
		super(EMelnevoServerState.NOT_CONFIGURED.getDescription());
		this.project = project;
	}

	@Override
	public void update(AnActionEvent event) {
		IServiceRegistry serviceRegistry = IntellijServiceRegistry.forProjectScope(project);
		IServerStateBroadcastService broadcastService = serviceRegistry.getService(IServerStateBroadcastService.class);
		// With no servers the loop never runs, so the state stays not configured and pending stays
		// false.
		EMelnevoServerState overallState = EMelnevoServerState.NOT_CONFIGURED;
		boolean pending = false;
		for (NamedServerDetails server : serviceRegistry.getService(IMelnevoServerManager.class).getServers()) {
			Optional<EMelnevoServerState> state = broadcastService.getServerState(server);
			// A server whose state has not been broadcast yet counts as reachable, so the walk
			// goes on. For example, an unknown first server and an unreachable second one give the
			// unreachable icon, while an unknown first server and a reachable second one give the
			// pending icon.
			pending |= state.isEmpty();
			overallState = state.orElse(EMelnevoServerState.REACHABLE);
			if (overallState != EMelnevoServerState.REACHABLE) {
				break;
			}
		}
		boolean unknown = pending && overallState == EMelnevoServerState.REACHABLE;
		event.getPresentation().setIcon(unknown ? MelnevoIcons.ServerStates.PENDING
				: ServerStateIconLookup.lookupIcon(overallState));
		event.getPresentation().setText(overallState.getDescription());
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		ShowSettingsUtil.getInstance().showSettingsDialog(project, MelnevoSettingsPage.class);
	}
}
