package com.melnevo.ide.intellij;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.ActionGroup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** Uses the IDE's API in a way that works with all supported IDE versions. */
public class IntelliJVersionCompatibilityUtils {

	/** Shows the registered action group as context menu when the popup trigger hits the component. */
	public static void installPopupMenu(JComponent component, String actionGroupId, String place) {
		component.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				showPopupIfTriggered(event);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				showPopupIfTriggered(event);
			}

			private void showPopupIfTriggered(MouseEvent event) {
				ActionManager actionManager = ActionManager.getInstance();
				AnAction group = actionManager.getAction(actionGroupId);
				if (event.isPopupTrigger() && group instanceof ActionGroup actionGroup) {
					actionManager.createActionPopupMenu(place, actionGroup).getComponent().show(event.getComponent(),
							event.getX(), event.getY());
				}
			}
		});
	}
}
