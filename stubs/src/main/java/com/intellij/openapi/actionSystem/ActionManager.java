// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in: knows the actions and groups that the plug-in descriptors register (&lt;action&gt;, &lt;group&gt; with
 * nested actions, &lt;reference&gt;s and &lt;separator&gt;s) and builds Swing menus and toolbars from groups.
 */
public class ActionManager {

	private static ActionManager instance;

	private final Map<String, AnAction> actions = new ConcurrentHashMap<>();

	/** Returns the action manager, registering the descriptors' actions on first use. */
	public static synchronized ActionManager getInstance() {
		if (instance == null) {
			instance = new ActionManager();
			for (IdeaPluginDescriptor plugin : PluginManagerCore.getPlugins()) {
				plugin.getElements("action").forEach(instance::register);
				plugin.getElements("group").forEach(instance::register);
			}
		}
		return instance;
	}

	private AnAction register(Element element) {
		String id = element.getAttribute("id");
		AnAction action = actions.get(id);
		if (action != null) {
			return action;
		}
		if ("group".equals(element.getTagName()) && element.getAttribute("class").isEmpty()) {
			DefaultActionGroup group = new DefaultActionGroup(element.getAttribute("text"),
					Boolean.parseBoolean(element.getAttribute("popup")));
			actions.put(id, group);
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element childElement) {
					switch (childElement.getTagName()) {
					case "separator" -> group.addSeparator();
					case "reference" -> group.add(resolveReference(childElement.getAttribute("ref")));
					case "action", "group" -> group.add(register(childElement));
					default -> {
						// other elements (e.g. add-to-group) do not change the group's children
					}
					}
				}
			}
			return group;
		}
		try {
			action = (AnAction) Class.forName(element.getAttribute("class")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create action " + id, e);
		}
		if (!element.getAttribute("text").isEmpty()) {
			action.getTemplatePresentation().setText(element.getAttribute("text"));
			action.getTemplatePresentation().setDescription(element.getAttribute("description"));
		}
		actions.put(id, action);
		return action;
	}

	private AnAction resolveReference(String id) {
		for (IdeaPluginDescriptor plugin : PluginManagerCore.getPlugins()) {
			for (String tagName : new String[] { "action", "group" }) {
				for (Element element : plugin.getElements(tagName)) {
					if (id.equals(element.getAttribute("id"))) {
						return register(element);
					}
				}
			}
		}
		throw new IllegalStateException("Unknown action " + id);
	}

	/** Returns the action with the ID, or null. */
	public AnAction getAction(String id) {
		return actions.get(id);
	}

	/** Creates a popup menu of the group's actions. */
	public ActionPopupMenu createActionPopupMenu(String place, ActionGroup group) {
		JPopupMenu menu = new JPopupMenu();
		fill(menu, group, place, menu);
		return new ActionPopupMenu(menu);
	}

	private void fill(JComponent menu, ActionGroup group, String place, JPopupMenu popup) {
		// Children are asked for with a null event here, whereas the platform passes a real event,
		// so a group whose getChildren reads its event fails in this stub.
		for (AnAction child : group.getChildren(null)) {
			if (child instanceof Separator) {
				menu.add(new JPopupMenu.Separator());
			} else if (child instanceof ActionGroup childGroup && childGroup.isPopup()) {
				JMenu subMenu = new JMenu(childGroup.getTemplatePresentation().getText());
				subMenu.setIcon(childGroup.getTemplatePresentation().getIcon());
				fill(subMenu, childGroup, place, popup);
				menu.add(subMenu);
			} else if (child instanceof ActionGroup childGroup) {
				fill(menu, childGroup, place, popup);
			} else {
				JMenuItem item = new JMenuItem();
				bind(item, child, place, () -> popup.getInvoker());
				menu.add(item);
			}
		}
	}

	/** Creates a toolbar of the group's actions. */
	public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
		JToolBar toolBar = new JToolBar(horizontal ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
		ActionToolbar actionToolbar = new ActionToolbar(toolBar);
		for (AnAction child : group.getChildren(null)) {
			if (child instanceof Separator) {
				toolBar.addSeparator();
			} else {
				JButton button = new JButton();
				bind(button, child, place, actionToolbar::getTargetComponent);
				toolBar.add(button);
			}
		}
		return actionToolbar;
	}

	/** Shows the action on the button, updated in the context of the given component, and performs it on clicks. */
	private void bind(AbstractButton button, AnAction action, String place,
			java.util.function.Supplier<Component> contextComponent) {
		// The presentation is computed once when the button is made and rechecked only on a click.
		// The platform updates toolbar and menu actions again and again, so here the text, icon,
		// visibility and enabled state stay as first shown.
		AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place,
				DataManager.getInstance().getDataContext(contextComponent.get()));
		action.update(event);
		Presentation presentation = event.getPresentation();
		button.setText(presentation.getIcon() == null || button instanceof JMenuItem ? presentation.getText() : null);
		button.setToolTipText(presentation.getDescription());
		button.setIcon(presentation.getIcon());
		button.setVisible(presentation.isVisible());
		button.setEnabled(presentation.isEnabled());
		button.addActionListener((ActionEvent actionEvent) -> {
			AnActionEvent performEvent = AnActionEvent.createFromAnAction(action, null, place,
					DataManager.getInstance().getDataContext(contextComponent.get()));
			action.update(performEvent);
			// A click performs the action only if a fresh update leaves it enabled, which matches
			// the state the platform would show.
			if (performEvent.getPresentation().isEnabled()) {
				action.actionPerformed(performEvent);
			}
		});
	}
}
