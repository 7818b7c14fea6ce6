package com.melnevo.index.dataflow.controlflowgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The control flow graph of a method (or lambda): its synthetic root (entry) node, its synthetic exit node and the
 * nodes between them.
 */
public class ControlFlowGraph {

	private final String uniformPath;

	private final String methodName;

	private final List<ShallowEntity> entities;

	private final ControlFlowNode root;

	private final ControlFlowNode exit;

	/**
	 * Constructor.
	 *
	 * @param entities
	 *            the entities the graph stems from, i.e. the method (or lambda).
	 */
	public ControlFlowGraph(String uniformPath, String methodName, List<ShallowEntity> entities, ControlFlowNode root,
			ControlFlowNode exit) {
		this.uniformPath = uniformPath;
		this.methodName = methodName;
		this.entities = List.copyOf(entities);
		this.root = root;
		this.exit = exit;
	}

	/** Returns the path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the entities the graph stems from (the method). */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the entry node. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the exit node. */
	public ControlFlowNode getExit() {
		return exit;
	}

	/** Returns the nodes reachable from the root in depth-first pre-order (successors in their order). */
	public List<ControlFlowNode> listDepthFirst() {
		return listDepthFirst(root, ControlFlowNode::getSuccessors);
	}

	/** Returns the nodes reachable from the root, those of the graphs of nested lambdas included. */
	public List<ControlFlowNode> listDepthFirstIncludingLambdas() {
		return listDepthFirst(root, ControlFlowNode.LAMBDA_WALKER);
	}

	private static List<ControlFlowNode> listDepthFirst(ControlFlowNode start,
			Function<ControlFlowNode, ? extends Collection<ControlFlowNode>> successors) {
		List<ControlFlowNode> result = new ArrayList<>();
		Set<ControlFlowNode> visited = new HashSet<>();
		Deque<ControlFlowNode> stack = new ArrayDeque<>();
		stack.push(start);
		while (!stack.isEmpty()) {
			ControlFlowNode node = stack.pop();
			if (!visited.add(node)) {
				continue;
			}
			result.add(node);
			List<ControlFlowNode> next = new ArrayList<>(successors.apply(node));
			for (int i = next.size() - 1; i >= 0; i--) {
				stack.push(next.get(i));
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "CFG of " + methodName + " in " + uniformPath;
	}
}
