/*
 * Edits a working copy of the server list that the server manager holds: reset copies the
 * manager's servers onto the page, apply writes the copy back, and isModified compares the two
 * field by field. The servers list and the list model run in parallel, entry i of the model
 * showing server i with its last broadcast state. Selecting a server builds a new details editor,
 * which calls back into updateServerDetails, isServerNameInUse and requestServerStateForServer.
 * createComponent must run before reset or any list change, since those read the selection of
 * serverList.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.intellij.openapi.options.Configurable;
import com.melnevo.ide.commons.client.services.IMelnevoConnectorService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ITaskExecutor;
import com.melnevo.ide.commons.plugin.services.TaskBase;
import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.servers.services.IServerStateBroadcastService;
import com.melnevo.ide.intellij.plugin.IntellijServiceRegistry;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The settings page for the Melnevo servers: a list of the servers with their states and an editor for the selected
 * one. Changes are kept on the page until they are applied.
 */
public class MelnevoSettingsPage implements Configurable {

	private final IServiceRegistry serviceRegistry = IntellijServiceRegistry.forApplicationScope();
	private final IMelnevoServerManager serverManager = serviceRegistry.getService(IMelnevoServerManager.class);

	/** The servers as edited on the page. */
	private final List<NamedServerDetails> servers = new ArrayList<>();

	/**
	 * A null state means the broadcast service has no state for that server yet.
	 */
	private final DefaultListModel<Pair<String, EMelnevoServerState>> listModel = new DefaultListModel<>();
	private JList<Pair<String, EMelnevoServerState>> serverList;
	private final JPanel detailsPanel = new JPanel(new BorderLayout());
	/**
	 * Null while no server is selected; replaced on every change of selection.
	 */
	private @Nullable MelnevoServerDetailsEditor currentEditor;

	@Override
	public String getDisplayName() {
		return MessageBundles.getMessage(MelnevoSettingsPage.class, "MelnevoSettingsPage.displayName");
	}

	@Override
	public JComponent createComponent() {
		serverList = new JList<>(listModel);
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.setCellRenderer(new IntellijServerListCellRenderer());
		serverList.addListSelectionListener(event -> {
			// Skips the intermediate events fired while the selection is still being dragged.
			if (!event.getValueIsAdjusting()) {
				showEditor(serverList.getSelectedIndex());
			}
		});
		JButton addButton = new JButton(message("addButton"));
		addButton.addActionListener(event -> addServer());
		JButton removeButton = new JButton(message("removeButton"));
		removeButton.addActionListener(event -> removeSelectedServer());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(new JScrollPane(serverList), BorderLayout.CENTER);
		listPanel.add(buttons, BorderLayout.SOUTH);
		JPanel component = new JPanel(new BorderLayout());
		component.add(listPanel, BorderLayout.WEST);
		component.add(detailsPanel, BorderLayout.CENTER);
		// Runs last because reset and refreshList read the selection of serverList.
		reset();
		return component;
	}

	@Override
	public boolean isModified() {
		// Also true when only the order differs, since the lists are compared position by
		// position.
		return !toComparable(servers).equals(toComparable(serverManager.getServers()));
	}

	private static List<List<String>> toComparable(Collection<NamedServerDetails> servers) {
		// Only name, URL, username and password are compared; Arrays.asList accepts null fields,
		// which List.equals compares without failing.
		return servers.stream().map(server -> Arrays.asList(server.getSymbolicName(), server.getUrl(),
				server.getUsername(), server.getPassword())).toList();
	}

	@Override
	public void apply() {
		// Hands over a new list, so later edits on the page leave the manager's list unchanged.
		serverManager.setServers(new ArrayList<>(servers));
	}

	@Override
	public void reset() {
		servers.clear();
		servers.addAll(serverManager.getServers());
		refreshList();
		if (!servers.isEmpty()) {
			// Selecting the first server fires the selection listener, which opens its editor.
			serverList.setSelectedIndex(0);
		}
	}

	/** Replaces the edited server, found by its previous name, with the new details. */
	void updateServerDetails(String oldServerName, NamedServerDetails newServerDetails) {
		// Looked up by the old name because the edit may have renamed the server; an unknown name
		// changes nothing.
		int index = indexOf(oldServerName);
		if (index >= 0) {
			servers.set(index, newServerDetails);
			listModel.set(index, toListEntry(newServerDetails));
		}
	}

	/** Checks the server with the given name in the background and shows its state when the check is done. */
	void requestServerStateForServer(String serverName) {
		Optional<NamedServerDetails> server = servers.stream()
				.filter(details -> details.getSymbolicName().equals(serverName)).findFirst();
		if (server.isEmpty()) {
			return;
		}
		IMelnevoConnectorService connectorService = serviceRegistry.getService(IMelnevoConnectorService.class);
		serviceRegistry.getService(ITaskExecutor.class).execute(new TaskBase("Checking server " + serverName) {
			@Override
			protected void run() {
				// Runs on the executor's thread; the Swing components are touched only inside
				// invokeLater on the event thread.
				EMelnevoServerState state = connectorService.getAndBroadcastServerState(server.get());
				SwingUtilities.invokeLater(() -> {
					// The selection may have moved to another server during the check, so the
					// editor shows the state only if it still edits that server.
					if (currentEditor != null && currentEditor.getServerDetails().getSymbolicName().equals(serverName)) {
						currentEditor.displayServerStateNotification(state);
					}
					// Rebuilds every entry, since toListEntry reads the newly broadcast state.
					for (int i = 0; i < servers.size(); i++) {
						listModel.set(i, toListEntry(servers.get(i)));
					}
				});
			}
		});
	}

	/** Returns whether one of the edited servers has the name. */
	boolean isServerNameInUse(String serverName) {
		return indexOf(serverName) >= 0;
	}

	private int indexOf(String serverName) {
		for (int i = 0; i < servers.size(); i++) {
			if (servers.get(i).getSymbolicName().equals(serverName)) {
				return i;
			}
		}
		return -1;
	}

	private void addServer() {
		// The counter starts at the list size plus one and rises until the name is free; with two
		// servers it tries 3, then 4 if "… 3" is taken.
		int number = servers.size() + 1;
		while (isServerNameInUse(message("newServerName") + " " + number)) {
			number++;
		}
		servers.add(new NamedServerDetails(message("newServerName") + " " + number, "", "", ""));
		refreshList();
		// Selects the new server so its editor opens at once.
		serverList.setSelectedIndex(servers.size() - 1);
	}

	private void removeSelectedServer() {
		int index = serverList.getSelectedIndex();
		if (index >= 0) {
			// refreshList keeps the same index if it still exists, so the next server moves into
			// the selection; removing the last one clears the editor.
			servers.remove(index);
			refreshList();
		}
	}

	private void refreshList() {
		// Read before clearing the model, which drops the selection.
		int selection = serverList.getSelectedIndex();
		listModel.clear();
		servers.forEach(server -> listModel.addElement(toListEntry(server)));
		if (selection >= 0 && selection < servers.size()) {
			serverList.setSelectedIndex(selection);
		} else {
			showEditor(-1);
		}
	}

	private Pair<String, EMelnevoServerState> toListEntry(NamedServerDetails server) {
		return Pair.createPair(server.getSymbolicName(), serviceRegistry
				.getService(IServerStateBroadcastService.class).getServerState(server).orElse(null));
	}

	private void showEditor(int index) {
		// Removes the previous editor before a new one is added; revalidate and repaint make Swing
		// lay out and draw the changed panel.
		detailsPanel.removeAll();
		currentEditor = null;
		if (index >= 0 && index < servers.size()) {
			currentEditor = new MelnevoServerDetailsEditor(serviceRegistry, this, servers.get(index));
			detailsPanel.add(currentEditor.getComponent(), BorderLayout.NORTH);
		}
		detailsPanel.revalidate();
		detailsPanel.repaint();
	}

	private static String message(String key) {
		return MessageBundles.getMessage(MelnevoSettingsPage.class, "MelnevoSettingsPage." + key);
	}
}
