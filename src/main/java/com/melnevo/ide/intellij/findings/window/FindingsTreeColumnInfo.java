package com.melnevo.ide.intellij.findings.window;

import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.intellij.findings.FindingIcons;
import com.melnevo.ide.intellij.util.ComparatorUtils;
import com.melnevo.ide.intellij.util.markdown.MarkdownTextStyler;
import com.melnevo.ide.intellij.util.ui.MessageBundles;
import com.melnevo.ide.intellij.util.ui.TreeColumnInfoBase;

import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link com.intellij.ui.treeStructure.treetable.TreeColumnInfo} for the {@link FindingsToolWindow}. Shows the
 * finding message and the full file path of the artifact this finding was reported in.
 */
final class FindingsTreeColumnInfo extends TreeColumnInfoBase {

	/**
	 * Tree column of the findings tool window. Resource nodes are labelled by their uniform path
	 * and finding nodes by their message.
	 */
	FindingsTreeColumnInfo(String name) {
		super(name);
	}

	@Override
	@NotNull
	public String getPreferredStringValue() {
		// Only used to size the column's preferred width, never shown.
		return "Some extremely long, long, long finding message";
	}

	/**
	 * Describes the contents of a tree node in the {@link FindingsToolWindow}.
	 */
	class FindingsTreeCellRenderer extends ColoredTreeCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded,
										  boolean leaf, int row, boolean hasFocus) {
			// Every node in this tree is a DefaultMutableTreeNode. User objects of any other type
			// are left unrendered.
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) value;
			Object userObject = treeNode.getUserObject();
			if (userObject instanceof RemoteResourceReference) {
				// The child count is used as the number of findings, because each resource node
				// has exactly one child per finding.
				renderRemoteResource((RemoteResourceReference) userObject, treeNode.getChildCount());
			} else if (userObject instanceof Finding) {
				renderFinding((Finding) userObject);
			}
		}

		/**
		 * Renders an {@link RemoteResourceReference}. This is a group of findings of the same file. Shows a file icon
		 * and the name of the file, as well as the number of findings for the file.
		 */
		private void renderRemoteResource(RemoteResourceReference remoteResource, int findingsCount) {
			append(toLabel(remoteResource));
			append(" ");
			append(MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.renderedRemoteResourceCell.pattern",
					findingsCount), SimpleTextAttributes.GRAY_ATTRIBUTES);
			setIcon(toIcon(remoteResource));
		}

		/**
		 * Renders a single finding. Shows the finding message and its icon. Findings without a base branch (i.e.
		 * pre-commit findings) additionally get a tooltip.
		 */
		private void renderFinding(Finding finding) {
			// The message may contain markdown, so it is appended as styled fragments rather than
			// as plain text.
			new MarkdownTextStyler(finding.getMessage()).style(this);
			this.setToolTipText(toTooltip(finding));
			this.setIcon(FindingIcons.getIcon(finding));
		}
	}

	@Override
	protected TreeCellRenderer createTreeCellRenderer() {
		return new FindingsTreeCellRenderer();
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	public Comparator getComparator() {
		// Sorts resources by path and findings by message. Each compareIf only applies to its own
		// type, so resource and finding nodes are compared by the matching key.
		return Comparator.comparing(
				node -> ((DefaultMutableTreeNode) node).getUserObject(),
				ComparatorUtils.<RemoteResourceReference>compareIf(RemoteResourceReference.class,
																   this::toLabel, Comparator.<String>naturalOrder())
						.<Finding>thenComparing(ComparatorUtils.compareIf(Finding.class,
																		  Finding::getMessage,
																		  Comparator.naturalOrder())));
	}

	private String toLabel(RemoteResourceReference remoteResource) {
		return remoteResource.getUniformPath().toString();
	}

	private Icon toIcon(RemoteResourceReference remoteResource) {
		// The icon is chosen from the file name alone, so no local file needs to exist for
		// remote-only resources.
		return FileTypeManager.getInstance().getFileTypeByFileName(
						remoteResource.getUniformPath().getLastSegment()).getIcon();
	}

	private String toTooltip(Finding finding) {
		if (finding.getBaseBranch().isPresent()) {
			// A null tooltip clears any tooltip left over from the renderer's previous use. Only
			// findings without a base branch, i.e. pre-commit findings, get a text.
			return null;
		}
		return MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos.renderedPreCommitFindingsCell.toolTipText");
	}
}
