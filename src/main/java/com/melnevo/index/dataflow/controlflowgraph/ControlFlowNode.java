package com.melnevo.index.dataflow.controlflowgraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.EStatementKind;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A node of a {@link ControlFlowGraph}: a statement, the head of a block statement (e.g. the condition of an if) or a
 * synthetic node without tokens (the entry and exit of the graph, the labels of a switch and the assumptions on the
 * branches of a condition). The successors of a conditional node are its yes branch and its no branch, in this order.
 */
public class ControlFlowNode {

	/** Walks from a node to its successors and to the roots of the lambdas in its statement. */
	public static final Function<ControlFlowNode, Collection<ControlFlowNode>> LAMBDA_WALKER = node -> {
		List<ControlFlowNode> result = new ArrayList<>(node.successors);
		node.lambdas.forEach(lambda -> result.add(lambda.getRoot()));
		return result;
	};

	private final int id;

	private final List<IToken> tokens;

	private final EStatementKind kind;

	private final @Nullable ShallowEntity entity;

	private final DataFlowHeuristicBase heuristic;

	private final boolean conditional;

	private final boolean assumeNode;

	private final List<ControlFlowNode> successors = new ArrayList<>();

	private final List<ControlFlowNode> predecessors = new ArrayList<>();

	private final List<ControlFlowGraph> lambdas = new ArrayList<>();

	/** Computed on first use. */
	private @Nullable ReadWriteInfo readWriteInfo;

	/**
	 * Constructor.
	 *
	 * @param entity
	 *            the entity the node stems from (the statement, the block statement, the label or the method of the
	 *            entry node).
	 */
	public ControlFlowNode(int id, List<IToken> tokens, EStatementKind kind, @Nullable ShallowEntity entity,
			DataFlowHeuristicBase heuristic, boolean conditional, boolean assumeNode) {
		this.id = id;
		this.tokens = List.copyOf(tokens);
		this.kind = kind;
		this.entity = entity;
		this.heuristic = heuristic;
		this.conditional = conditional;
		this.assumeNode = assumeNode;
	}

	/** Returns the id of the node, unique within its graph. */
	public int getId() {
		return id;
	}

	/** Returns the tokens of the node (empty for synthetic nodes). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the kind of statement the node stands for. */
	public EStatementKind getKind() {
		return kind;
	}

	/** Returns the entity the node stems from. */
	public @Nullable ShallowEntity getEntity() {
		return entity;
	}

	/** Returns whether the node stands in no tokens of the code. */
	public boolean isSynthetic() {
		return tokens.isEmpty();
	}

	/** Returns whether the node is the (synthetic) assumption on a branch of a condition. */
	public boolean isAssumeNode() {
		return assumeNode;
	}

	/** Returns whether the node is a condition with a yes and a no branch. */
	public boolean isConditional() {
		return conditional;
	}

	/** Returns whether the statement of the node awaits an asynchronous call. */
	public boolean isAwaitNode() {
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.AWAIT
				|| token.getType() == ETokenType.CO_AWAIT);
	}

	/** Returns the successors. */
	public List<ControlFlowNode> getSuccessors() {
		return successors;
	}

	/** Returns the predecessors. */
	public List<ControlFlowNode> getPredecessors() {
		return predecessors;
	}

	/** Adds an edge to the successor. */
	public void addSuccessor(ControlFlowNode successor) {
		successors.add(successor);
		successor.predecessors.add(this);
	}

	/** Returns the successor taken if the condition holds. */
	public ControlFlowNode getYesBranch() {
		CCSMAssert.isTrue(conditional && !successors.isEmpty(), () -> "No yes branch at " + this);
		return successors.getFirst();
	}

	/** Returns the successor taken if the condition does not hold. */
	public ControlFlowNode getNoBranch() {
		CCSMAssert.isTrue(conditional && successors.size() > 1, () -> "No no branch at " + this);
		return successors.get(1);
	}

	/** Returns the graphs of the lambdas in the statement of the node. */
	public List<ControlFlowGraph> getLambdas() {
		return lambdas;
	}

	/** Returns whether the statement of the node contains lambdas with own graphs. */
	public boolean hasLambdas() {
		return !lambdas.isEmpty();
	}

	/** Adds the graph of a lambda in the statement of the node. */
	public void addLambda(ControlFlowGraph lambda) {
		lambdas.add(lambda);
	}

	/** Returns the variables the node reads and writes. */
	public ReadWriteInfo getReadWriteInfo() {
		if (readWriteInfo == null) {
			readWriteInfo = heuristic.computeReadWriteInfo(this);
		}
		return readWriteInfo;
	}

	@Override
	public String toString() {
		String text = tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
		return id + ": " + (isSynthetic() ? (assumeNode ? "<assume>" : "<" + kind + ">") : text);
	}
}
