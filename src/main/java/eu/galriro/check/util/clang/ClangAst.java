/*
 * Wraps a flat node list and treats its first entry as the tree root, from which the whole tree
 * string is printed.
 */
package eu.galriro.check.util.clang;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Typed view over the simplified Clang AST.
 */
public class ClangAst {

	private final List<ClangAstNode> nodes;

	ClangAst(List<ClangAstNode> nodes) {
		this.nodes = nodes;
	}

	public static ClangAst empty() {
		return new ClangAst(List.of());
	}

	public List<ClangAstNode> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * An empty list has no root, so the tree string is then empty.
	 */
	public Optional<ClangAstNode> getRoot() {
		if (nodes.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(nodes.get(0));
	}

	public String toTreeString() {
		return getRoot().map(ClangAstNode::toTreeString).orElse("");
	}
}
