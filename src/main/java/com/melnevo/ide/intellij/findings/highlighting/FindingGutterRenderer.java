/*
 * Draws a marker bar in an editor gutter for the findings of one line and reacts to the mouse on
 * it. FindingRenderer creates one per marked line. The constructor sorts the findings once. paint
 * records the rectangle it drew into. canDoAction accepts only mouse events inside that rectangle
 * and shows a hint listing each finding's icon and rendered message. doAction then opens a popup
 * menu of per-finding action groups. canDoAction returns false until paint has run, because the
 * region is still null.
 */
package com.melnevo.ide.intellij.findings.highlighting;

import com.google.common.collect.Iterables;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.ActiveGutterRenderer;
import com.intellij.ui.HintHint;
import com.intellij.ui.JBColor;
import com.intellij.ui.LightweightHint;
import com.intellij.util.ui.SwingHelper;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.util.markdown.MarkdownUtils;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.util.actionsystem.ActionSystemUtils;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;

/** The renderer for the orange gutter markings in the gutter of an editor to show findings. */
public class FindingGutterRenderer implements ActiveGutterRenderer {

	/**
	 * Both arguments are the same orange, so the marker looks the same in light and dark themes.
	 */
	private static final JBColor FINDINGS_COLOR = new JBColor(new Color(253, 123, 52), new Color(253, 123, 52));
	private final Editor editor;
	/**
	 * Held in display order from sortFindingsForDisplay; the bars, the popup and the hint all use
	 * this order.
	 */
	private List<Finding> findings;
	/**
	 * The rectangle from the last paint call; null until the first paint.
	 */
	private Rectangle markerRegion;

	FindingGutterRenderer(Editor editor, List<Finding> findings) {
		this.editor = editor;
		this.findings = sortFindingsForDisplay(findings);
	}

	private List<Finding> sortFindingsForDisplay(List<Finding> findings) {
		// Sorts by assessment in descending natural order, then by message ascending. For example,
		// two findings with the same assessment and the messages "b" and "a" are listed "a" first.
		return findings.stream().sorted(Comparator.comparing(Finding::getAssessment, Comparator.reverseOrder())
				.thenComparing(Finding::getMessage)).collect(Collectors.toList());
	}

	@Override
	public void paint(Editor editor, Graphics g, Rectangle r) {

		markerRegion = r;

		g.setColor(FINDINGS_COLOR);

		// With r.x = 10, the two bars cover pixels 8–10 and 12–14 and leave a gap at 11. A single
		// finding fills pixels 10–12.
		if (findings.size() > 1) {
			/* If we have more than one finding in this line, we add a second small bar. */
			g.fillRect(r.x - 2, r.y, 3, r.height);
			g.fillRect(r.x + 2, r.y, 3, r.height);
		} else {
			g.fillRect(r.x, r.y, 3, r.height);
		}
	}

	@Override
	public void doAction(Editor editor, MouseEvent e) {
		// The click is consumed so other mouse listeners don't process it as well.
		e.consume();
		ActionManager actionManager = ActionManager.getInstance();
		ActionGroup popupGroup;
		// A single finding's group is used directly. Several findings each become a submenu in a
		// group named from the message bundle.
		if (findings.size() == 1) {
			Finding finding = Iterables.getOnlyElement(findings);
			popupGroup = createActionGroup(finding, actionManager);
		} else {
			popupGroup = new DefaultActionGroup(MessageBundles.getMessage(getClass(), "FindingGutterRenderer.findingsActionGroup.name"), true);
			for (Finding finding : findings) {
				((DefaultActionGroup) popupGroup).add(createActionGroup(finding, actionManager), actionManager);
			}
		}
		ActionPopupMenu popupMenu = actionManager.createActionPopupMenu("EditorGutter", popupGroup);
		popupMenu.getComponent().show(e.getComponent(), e.getX(), e.getY());
	}

	@NotNull
	private static ActionGroup createActionGroup(Finding finding, ActionManager actionManager) {
		// The actions registered under the editorFindings group are copied into a new group for
		// each finding.
		ActionGroup group = (ActionGroup) actionManager.getAction("com.melnevo.ide.intellij.actionGroups.editorFindings");
		// The submenu is titled with the finding's message and shows the finding's icon.
		DefaultActionGroup enrichedGroup = new DefaultActionGroup(finding.getMessage(), true);
		enrichedGroup.getTemplatePresentation().setIcon(FindingIcons.getIcon(finding));
		for (AnAction action : group.getChildren(null)) {
			// Each action is wrapped so that PlatformDataKeys.SELECTED_ITEM in its data context
			// gives this finding.
			enrichedGroup.add(ActionSystemUtils.enrichDataContext(action, PlatformDataKeys.SELECTED_ITEM, finding), actionManager);
		}
		return enrichedGroup;
	}

	@Override
	public boolean canDoAction(MouseEvent e) {
		if (e == null || markerRegion == null) {
			return false;
		}

		// Both edges count as inside. For example, with x = 10 and width 3, clicks at x 10 through
		// 13 pass.
		if (e.getX() < markerRegion.getX() || e.getX() > markerRegion.getX() + markerRegion.getWidth()
				|| e.getY() < markerRegion.getY()
				|| e.getY() > markerRegion.getY() + markerRegion.getHeight()) {
			/* we only accept clicks inside the actual marker region */
			return false;
		}
		JComponent comp = (JComponent) e.getComponent();

		JRootPane rootPane = comp.getRootPane();
		JLayeredPane layeredPane = rootPane.getLayeredPane();

		// The hint is anchored at the gutter's right edge at the mouse's height, converted into
		// the root layered pane's coordinates.
		Point point = SwingUtilities.convertPoint(comp, comp.getWidth(), e.getY(), layeredPane);
		showHint(point);

		return true;
	}

	private void showHint(Point point) {
		// One column with as many rows as there are findings, and 5-pixel gaps and padding.
		JPanel panel = new JPanel(new GridLayout(0, 1, 5, 5));
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		for (Finding finding : findings) {
			panel.add(createFindingIconAndMessage(finding));
		}

		LightweightHint hint = new LightweightHint(panel);

		// The hint closes on a key press, a text change, another hint or scrolling.
		HintManagerImpl.getInstanceImpl().showEditorHint(hint, editor, point, HintManager.HIDE_BY_ANY_KEY |
						HintManager.HIDE_BY_TEXT_CHANGE | HintManager.HIDE_BY_OTHER_HINT
						| HintManager.HIDE_BY_SCROLLING,
				-1, false, new HintHint(editor, point));
	}

	private static JPanel createFindingIconAndMessage(Finding finding) {
		JLabel findingIcon = new JLabel("", FindingIcons.getIcon(finding), SwingConstants.CENTER);
		// Finding messages are treated as Markdown and rendered to HTML for the viewer.
		JEditorPane findingMessage = SwingHelper.createHtmlViewer(false, null, null, null);
		findingMessage.setText(MarkdownUtils.renderToHtml(finding.getMessage()));
		JPanel findingIconAndMessage = new JPanel();
		GroupLayout layout = new GroupLayout(findingIconAndMessage);
		findingIconAndMessage.setLayout(layout);

		layout.setAutoCreateGaps(true);
		// The icon sits left of the message, and both are centered vertically against each other.
		layout.setHorizontalGroup(layout.createSequentialGroup().addComponent(findingIcon).addComponent(findingMessage));
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(findingIcon).addComponent(findingMessage));
		return findingIconAndMessage;
	}
}
