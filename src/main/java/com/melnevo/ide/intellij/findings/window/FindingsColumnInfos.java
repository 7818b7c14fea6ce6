package com.melnevo.ide.intellij.findings.window;

import com.intellij.util.ui.ColumnInfo;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.util.function.Function;

import javax.swing.tree.DefaultMutableTreeNode;

/** The columns of the {@link FindingsToolWindow}: the tree of files and findings, category, group and lines. */
final class FindingsColumnInfos {

	/** The tree column. */
	static final ColumnInfo<Object, Object> TREE = new FindingsTreeColumnInfo(name("tree"));

	/** The category of a finding's check. */
	static final ColumnInfo<Object, String> CATEGORY = findingColumn(name("category"), Finding::getCategoryName);

	/** The group of a finding's check. */
	static final ColumnInfo<Object, String> GROUP = findingColumn(name("group"), Finding::getGroupName);

	/** The lines of a finding, e.g. "3" or "3-5". */
	static final ColumnInfo<Object, String> LINES = findingColumn(name("lines"), FindingsColumnInfos::toLines);

	private static String name(String column) {
		return MessageBundles.getMessage(FindingsColumnInfos.class, "FindingsColumnInfos." + column + ".name");
	}

	private static String toLines(Finding finding) {
		if (finding.getFirstLine() == 0) {
			return "";
		}
		if (finding.getLastLine() <= finding.getFirstLine()) {
			return Integer.toString(finding.getFirstLine());
		}
		return finding.getFirstLine() + "-" + finding.getLastLine();
	}

	/** A column that shows a value of the finding of finding nodes and nothing for other nodes. */
	private static ColumnInfo<Object, String> findingColumn(String name, Function<Finding, String> value) {
		return new ColumnInfo<>(name) {
			@Override
			public String valueOf(Object node) {
				if (node instanceof DefaultMutableTreeNode treeNode && treeNode.getUserObject() instanceof Finding finding) {
					return value.apply(finding);
				}
				return "";
			}
		};
	}
}
