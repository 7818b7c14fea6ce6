package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Convenience utilities for common operations on an AST of MatlabActionAstNodes
 */
public class MatlabActionAstUtils {

	/** Return a {@link List} of the comparison {@link MatlabActionAstNode nodes} in a tree via DFS. */
	public static List<MatlabActionAstNode> listComparisonNodes(MatlabActionAstNode rootNode) {
		List<MatlabActionAstNode> comparisonNodes = new LinkedList<>();
		listComparisonNodesRecursively(rootNode, comparisonNodes);
		return comparisonNodes;
	}

	/**
	 * Perform DFS on the tree beginning with the root node, add all comparison nodes to the list.
	 */
	private static void listComparisonNodesRecursively(MatlabActionAstNode node,
			List<MatlabActionAstNode> comparisonNodes) {
		if (EMatlabActionEntityType.COMPARISON == node.getType()) {
			comparisonNodes.add(node);
		}
		node.getChildren().forEach(child -> listComparisonNodesRecursively(child, comparisonNodes));
	}

	/**
	 * Returns a {@link List} of {@link MatlabActionAstNode nodes} of the searched {@link EMatlabActionEntityType} of a tree via BFS
	 */
	public static List<MatlabActionAstNode> listNodesOfEntityTypeRecursively(MatlabActionAstNode rootNode,
			EMatlabActionEntityType... searchEntityType) {
		List<MatlabActionAstNode> nodesOfEntityType = new ArrayList<>();
		// Popping from the front of a deque that children are appended to at the back visits nodes
		// level by level.
		Deque<MatlabActionAstNode> stack = new ArrayDeque<>(Collections.singleton(rootNode));
		while (!stack.isEmpty()) {
			MatlabActionAstNode current = stack.pop();
			// Passing no entity types matches nothing and yields an empty list.
			if (Arrays.asList(searchEntityType).contains(current.getType())) {
				nodesOfEntityType.add(current);
			}
			stack.addAll(current.getChildren());
		}
		return nodesOfEntityType;
	}

	/**
	 * Extract the {@link IToken Tokens} "between" left and right operand of a binary operator node.
	 * This is best explained with an example.
	 *
	 * Let binOp denote a binary operator node and lhs/rhs the AST representation of left/right-hand side of
	 * an equation. For the following equation a binOp node will be constructed like this:
	 *
	 * Equation: a == 2
	 *
	 * binOp
	 * |- lhs .. contents: a (one Token)
	 * |- rhs .. contents: 2 (one Token)
	 *
	 * In order to retrieve external information from e.g. the action shallow model independent of the
	 * structure of the AST, one can find out which tokens are "between" the left and right operand by
	 * extracting them from the binary operator node with this function. Using the same equation
	 * as an example:
	 *
	 * binOp
	 * |- lhs .. contents: a (one Token)
	 * |- operator token(s) ... contents: == (one Token)
	 * |- rhs .. contents: 2 (one Token)
	 *
	 * The binary operator node must have exactly two children.
	 */
	public static List<IToken> extractBinaryOperatorTokens(MatlabActionAstNode binaryOperatorNode) {
		CCSMAssert.isTrue(binaryOperatorNode.getChildren().size() == 2,
				"Must be used with binary operators only (2 children).");
		List<IToken> allTokens = binaryOperatorNode.getTokens();
		List<IToken> leftChild = binaryOperatorNode.getChildren().get(0).getTokens();
		List<IToken> rightChild = binaryOperatorNode.getChildren().get(1).getTokens();

		int leftChildEnd = leftChild.size();
		// Relies on the node's tokens being the left child's tokens, then the operator tokens,
		// then the right child's tokens; for "a == 2" this is 3 tokens, left size 1, right size 1,
		// so the sublist is index 1 to 2, the "==".
		int rightChildBegin = allTokens.size() - rightChild.size();
		// The returned sublist is a view backed by the node's token list.
		return allTokens.subList(leftChildEnd, rightChildBegin);
	}

	/** Returns the line number its first token (marking its beginning). */
	public static int getLineNumberForAstNode(MatlabActionAstNode node) {
		// Token line numbers start at 0, so 1 is added; a node without tokens fails here.
		return node.getTokens().get(0).getLineNumber() + 1;
	}
}
