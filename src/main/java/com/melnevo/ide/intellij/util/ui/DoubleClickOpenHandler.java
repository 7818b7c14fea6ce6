/*
 * Listens for double clicks on a component and runs the action registered under a fixed id, but
 * first lets trees keep the double clicks they handle themselves. When that action is a group, its
 * children are searched in order, descending into nested non-popup groups. Separators and nested
 * popup groups are skipped. The first visible child is updated and, if enabled, performed. Each
 * candidate gets a fresh action event built from the clicked component's data context and the
 * fixed place. The callback returns whether the click was consumed.
 */
package com.melnevo.ide.intellij.util.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Handler to open on double click action. */
public class DoubleClickOpenHandler extends DoubleClickListener {
  private final String actionId;
  private final String place;

  private DoubleClickOpenHandler(@NotNull String actionId, @NotNull String place) {
    this.actionId = actionId;
    this.place = place;
  }

  /** Installs a double click handler for the given {@link Component}. */
  public static void installDoubleClickHandler(@NotNull Component component,
      @NotNull String actionId, @NotNull String place) {
    // The handler is created and installed in one step, so each installed component gets its own
    // listener with the given id and place.
    new DoubleClickOpenHandler(actionId, place).installOn(component);
  }

  @Override
  protected boolean onDoubleClick(@NotNull MouseEvent event) {
    if (needToSuppressAction(event)) {
      return false;
    }
    AnAction action = ActionManager.getInstance().getAction(actionId);
    if (action == null) {
      // An id with no registered action leaves the click unconsumed.
      return false;
    }
    // Passing true lets a top-level group be searched even when it is marked as a popup.
    return handle(event, action, true);
  }

  private boolean handle(@NotNull MouseEvent event, @NotNull AnAction action, boolean isTopLevel) {
    if (action instanceof ActionGroup) {
      return handleActionGroup(event, (ActionGroup) action, isTopLevel);
    } else if (action instanceof Separator) {
      return false;
    } else {
      return handleSingleAction(event, action);
    }
  }

  private boolean handleActionGroup(@NotNull MouseEvent event, @NotNull ActionGroup actionGroup,
      boolean isTopLevel) {
    // Nested popup groups are skipped, so their children are never run by a double click.
    if (actionGroup.isPopup() && !isTopLevel) {
      return false;
    }
    AnActionEvent anActionEvent = getActionEvent(event, actionGroup, place);
    // Children are asked for with an event built for the group, since a group may compute its
    // children from that event.
    AnAction[] children = actionGroup.getChildren(anActionEvent);
    for (AnAction child : children) {
      if (handle(event, child, false)) {
        return true;
      }
    }
    return false;
  }

  private boolean handleSingleAction(@NotNull MouseEvent event, @NotNull AnAction action) {
    AnActionEvent anActionEvent = getActionEvent(event, action, place);

    return performActionIfVisible(action, anActionEvent);
  }

  @NotNull
  private AnActionEvent getActionEvent(@NotNull MouseEvent event, @NotNull AnAction action,
      @NotNull String place) {
    DataContext context = DataManager.getInstance().getDataContext(event.getComponent());
    return AnActionEvent.createFromAnAction(action, event, place, context);
  }

  private boolean needToSuppressAction(@NotNull MouseEvent event) {
    Component clickedOnComponent = event.getComponent();
    JTree tree = getTree(clickedOnComponent);
    if (tree == null) {
      return false;
    }
    // When a tree's toggle click count is not 2, a double click never expands or collapses nodes,
    // so the action is never suppressed.
    if (tree.getToggleClickCount() != 2) {
      //not processed in native class
      return false;
    }
    // A click below the last row is suppressed. With a row height of 20 and 5 rows the rows end at
    // y 100, so a click at y 130 does nothing.
    if (tree.getRowHeight() * tree.getRowCount() < event.getY()) {
      //not processed in native class
      return true;
    }
    TreePath path = tree.getClosestPathForLocation(event.getX(), event.getY());
    TreeNode clickedOnNode = (TreeNode) path.getLastPathComponent();

    // Nodes that allow children are expanded or collapsed by the tree on a double click, so the
    // action runs only on leaf nodes.
    return clickedOnNode.getAllowsChildren(); //processed in other native action listener
  }

  @Nullable
  private JTree getTree(@NotNull Component clickedOnComponent) {
    if (clickedOnComponent instanceof TreeTable) {
      TreeTable treeTable = (TreeTable) clickedOnComponent;
      return treeTable.getTree();
    } else if (clickedOnComponent instanceof JTree) {
      return (JTree) clickedOnComponent;
    }
    return null;
  }

  private boolean performActionIfVisible(@NotNull AnAction action,
      @NotNull AnActionEvent anActionEvent) {
    action.update(anActionEvent);
    // An invisible action leaves the click unconsumed, so the group search moves on to the next
    // child.
    if (!anActionEvent.getPresentation().isVisible()) {
      return false;
    }
    if (!anActionEvent.getPresentation().isEnabled()) {
      // A visible but disabled action still consumes the click, which stops the search without
      // running anything.
      return true;
    }
    action.actionPerformed(anActionEvent);
    return true;
  }
}
