/*
 * Draws each list entry, a pair of server name and state, on one reused opaque label: the name as
 * text, the state's icon from ServerStateIconLookup, or a pending icon while the state is still
 * null. Colors come from the list's parent, with the list's selection background on selected rows.
 */
package com.melnevo.ide.intellij.servers.settings;

import com.melnevo.ide.commons.servers.EMelnevoServerState;
import com.melnevo.ide.intellij.servers.ServerStateIconLookup;

import icons.MelnevoIcons;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Renderer for server names and their current {@link EMelnevoServerState}s in
 * the server list.
 */
public class IntellijServerListCellRenderer extends JLabel implements ListCellRenderer<Pair<String, EMelnevoServerState>> {

	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	public IntellijServerListCellRenderer() {
		// JLabel is not opaque by default; without this the background set per cell would not be
		// painted.
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Pair<String, EMelnevoServerState>> list,
												  Pair<String, EMelnevoServerState> value, int index, boolean isSelected,
												  boolean cellHasFocus) {
		String serverName = value.getFirst();
		EMelnevoServerState state = value.getSecond();
		setText(serverName);

		if (state == null) {
			setIcon(MelnevoIcons.ServerStates.PENDING);
		} else {
			setIcon(ServerStateIconLookup.lookupIcon(state));
		}

		setForeground(list.getParent().getForeground());
		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getParent().getBackground());
		}

		return this;
	}
}
