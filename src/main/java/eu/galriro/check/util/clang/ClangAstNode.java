/*
 * Holds one node's kind, name, type, operator, signature and source span in package-private
 * fields, so only code in this package can set them, plus links to its parent and children.
 * Getters expose these fields; the cursor and type kinds are converted to enums on each call, and
 * lists are handed out as read-only views. toTreeString walks the subtree depth first with an
 * explicit stack and prints one indented line per node.
 */
package eu.galriro.check.util.clang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Represents one simplified AST node carried across the Java/C API boundary.
 */
public class ClangAstNode {

	/** Identifier of this node. */
	int nodeId;

	/** Identifier of the parent node. */
	int parentId;

	/** String encoded cursor kind. */
	String kindName = "";

	@Nullable
	String name;

	@Nullable
	String typeKindName;

	@Nullable
	String typeSpelling;

	@Nullable
	String canonicalType;

	@Nullable
	String operatorSpelling;

	boolean variadic;

	@Nullable
	String returnType;

	final List<String> argumentTypes = new ArrayList<>();

	int startOffset;
	int endOffset;
	int startLine;
	int startColumn;
	int endLine;
	boolean fromMainFile;

	@Nullable
	ClangAstNode parent;

	final List<ClangAstNode> children = new ArrayList<>();

	public int getNodeId() {
		return nodeId;
	}

	public String getKindName() {
		return kindName;
	}

	public EClangCursorKind getCursorKind() {
		return EClangCursorKind.fromSpelling(kindName);
	}

	@Nullable
	public String getName() {
		return name;
	}

	@Nullable
	public String getTypeKindName() {
		return typeKindName;
	}

	public EClangTypeKind getTypeKind() {
		return EClangTypeKind.fromSpelling(typeKindName);
	}

	@Nullable
	public String getTypeSpelling() {
		return typeSpelling;
	}

	@Nullable
	public String getCanonicalType() {
		return canonicalType;
	}

	@Nullable
	public String getOperatorSpelling() {
		return operatorSpelling;
	}

	public boolean isVariadic() {
		return variadic;
	}

	@Nullable
	public String getReturnType() {
		return returnType;
	}

	/**
	 * The view is live, so entries added to the backing list later show through it.
	 */
	public List<String> getArgumentTypes() {
		return Collections.unmodifiableList(argumentTypes);
	}

	public int getStartOffset() {
		return startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public int getStartLine() {
		return startLine;
	}

	public int getStartColumn() {
		return startColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	public boolean isFromMainFile() {
		return fromMainFile;
	}

	public boolean hasType() {
		return typeSpelling != null;
	}

	public boolean hasOperator() {
		return operatorSpelling != null;
	}

	/**
	 * A signature counts as present only when the return type is set; argument types and the
	 * variadic flag are not checked.
	 */
	public boolean hasSignature() {
		return returnType != null;
	}

	@Nullable
	public ClangAstNode getParent() {
		return parent;
	}

	public List<ClangAstNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public String toTreeString() {
		StringBuilder builder = new StringBuilder();
		Deque<NodeWithDepth> worklist = new ArrayDeque<>();
		// An explicit stack replaces recursion, so the depth of the tree does not grow the call
		// stack.
		worklist.push(new NodeWithDepth(this, 0));

		while (!worklist.isEmpty()) {
			NodeWithDepth current = worklist.pop();
			current.node().appendLocalString(builder, current.depth());

			List<ClangAstNode> children = current.node().children;
			// Children are pushed in reverse so that the first child is popped first; for example,
			// children A, B and C are pushed as C, B, A and printed as A, B, C.
			for (int i = children.size() - 1; i >= 0; i--) {
				worklist.push(new NodeWithDepth(children.get(i), current.depth() + 1));
			}
		}

		return builder.toString();
	}

	private void appendLocalString(StringBuilder builder, int depth) {
		// Each depth level adds two spaces, so a grandchild of the start node begins with four
		// spaces.
		builder.append("  ".repeat(depth)).append(kindName);
		if (name != null) {
			builder.append(" '").append(name).append('\'');
		}
		if (typeSpelling != null) {
			builder.append(" : ").append(typeSpelling);
		}
		if (operatorSpelling != null) {
			builder.append(" op '").append(operatorSpelling).append('\'');
		}
		if (hasSignature()) {
			builder.append(" sig ")
					.append(returnType)
					.append('(')
					.append(String.join(", ", argumentTypes))
					.append(')');
			if (variadic) {
				builder.append(" variadic");
			}
		}
		builder.append(" [offsets ").append(startOffset).append('-').append(endOffset)
				.append(", lines ").append(startLine).append('-').append(endLine)
				.append(']').append('\n');
	}

	@Override
	public String toString() {
		// This one-line form leaves out the operator, the signature and the source span.
		StringBuilder builder = new StringBuilder("ClangAstNode(#").append(nodeId).append(' ').append(kindName);
		if (name != null) {
			builder.append(" '").append(name).append('\'');
		}
		if (typeSpelling != null) {
			builder.append(" : ").append(typeSpelling);
		}
		return builder.append(')').toString();
	}

	private record NodeWithDepth(ClangAstNode node, int depth) {
	}
}
