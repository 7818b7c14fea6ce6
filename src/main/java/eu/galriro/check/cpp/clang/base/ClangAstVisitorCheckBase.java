/*
 * Walks the clang AST of the current file with a visitor from the subclass and stores one finding
 * for each location and message pair the visitor collects. execute gets the AST root, creates the
 * visitor from the file's uniform path and filtered text, traverses the tree, then turns every
 * collected pair into a finding. The traversal is a depth-first preorder over the root's children,
 * and the root itself is never visited. Each visit result decides whether the node's children are
 * added to the walk or the whole walk stops.
 */
package eu.galriro.check.cpp.clang.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.util.clang.ClangAst;
import eu.galriro.check.util.clang.ClangAstNode;
import eu.galriro.check.util.clang.visitors.EClangVisitResult;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangAstVisitorBase;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for simple checks that traverse the clang ast and add a finding for each node matching certain criteria. */
public abstract class ClangAstVisitorCheckBase extends CheckImplementationBase {
	@Override
	public void execute() throws CheckException {
		ClangAst clangAst = context.getClangAst();
		Optional<ClangAstNode> root = clangAst.getRoot();
		// With no root there is nothing to visit, so no visitor is created and no findings are
		// made.
		if(root.isEmpty()) {
			return;
		}
		String fileText = context.getTextContent(ECodeViewOption.ETextViewOption.FILTERED_CONTENT);
		FindingCollectingClangAstVisitorBase visitor = createVisitor(context.getUniformPath(), fileText);

		traverse(root.get(), visitor);

		// The visitor's raw offsets are read against FILTERED_CONTENT, the same view its fileText
		// came from, so the two view options must stay equal.
		for (Pair<TextRegionLocation, String> finding : visitor.getFindings()) {
			buildFinding(finding.getSecond(),
					buildLocation().betweenOffsets(finding.getFirst().getRawStartOffset(),
						finding.getFirst().getRawEndOffset(),
						ECodeViewOption.ETextViewOption.FILTERED_CONTENT)).createAndStore();
		}
	}

	/**
	 * Uses an explicit stack instead of recursion, so deep trees do not grow the Java call stack.
	 */
	private static void traverse(ClangAstNode root, FindingCollectingClangAstVisitorBase visitor) {
		Deque<ClangAstNode> worklist = new ArrayDeque<>();
		pushReversed(worklist, root.getChildren());
		while (!worklist.isEmpty()) {
			ClangAstNode node = worklist.pop();
			EClangVisitResult result = visitor.visit(node);
			// ABORT also drops the siblings still waiting on the stack, but findings collected up
			// to this point are still reported by execute.
			if (result == EClangVisitResult.ABORT) {
				return;
			}
			// Any result other than RECURSE or ABORT skips this node's subtree and goes on with
			// the next waiting node.
			if (result == EClangVisitResult.RECURSE) {
				pushReversed(worklist, node.getChildren());
			}
		}
	}

	/**
	 * Pushing the last child first makes the first child pop first, so children are visited in
	 * source order: for children a, b, c the pushes are c, b, a and the pops are a, b, c.
	 */
	private static void pushReversed(Deque<ClangAstNode> worklist, List<ClangAstNode> children) {
		for (int i = children.size() - 1; i >= 0; i--) {
			worklist.push(children.get(i));
		}
	}

	/** Creates the visitor that collects the findings for the given file. */
	protected abstract FindingCollectingClangAstVisitorBase createVisitor(String uniformPath, String fileText);
}
