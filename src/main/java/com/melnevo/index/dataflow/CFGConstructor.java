package com.melnevo.index.dataflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.EStatementKind;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Constructs the {@link ControlFlowGraph}s of the methods of a file from its shallow entities. Each statement becomes
 * a node, each block statement a node for its head followed by the nodes of its body. A condition (if, else if, loop
 * head, do-while tail, ABAP's check) has its yes branch as first and its no branch as second successor; a branch
 * that starts with no statement of its own (an empty body, the no branch of an if without else, the exit of a loop)
 * starts with a synthetic assume node. A switch head has an edge to the first node reached by each of its labels: a
 * label directly followed by statements leads to their first node, the labels before it to synthetic label nodes
 * chained to it. Without a default label, the switch head also leads behind the switch.
 */
public class CFGConstructor {

	private final DataFlowHeuristicBase heuristic;

	private final String uniformPath;

	/** Whether lambdas in statements get graphs of their own (attached to the node of the statement). */
	private final boolean createLambdaGraphs;

	private int nextId = 0;

	/** The nodes whose control flows on to the next node created. */
	private List<ControlFlowNode> openEnds = new ArrayList<>();

	/** The nodes that leave the method. */
	private final List<ControlFlowNode> returns = new ArrayList<>();

	/** The loops and switches around the current statement, innermost first. */
	private final Deque<JumpContext> contexts = new ArrayDeque<>();

	private CFGConstructor(DataFlowHeuristicBase heuristic, String uniformPath, boolean createLambdaGraphs) {
		this.heuristic = heuristic;
		this.uniformPath = uniformPath;
		this.createLambdaGraphs = createLambdaGraphs;
	}

	/**
	 * Returns the graphs of the (outermost) methods with bodies among the entities of the file.
	 *
	 * @param createLambdaGraphs
	 *            if set, lambdas in statements get graphs of their own, attached to the nodes of the statements (see
	 *            {@link ControlFlowNode#getLambdas()}), and their tokens are not part of the nodes; else they stay part
	 *            of their statements.
	 * @throws SolmeRioException
	 *             if the language is not supported.
	 */
	public static List<ControlFlowGraph> getControlFlowGraphs(ELanguage language, String uniformPath,
			List<ShallowEntity> entities, boolean createLambdaGraphs) throws SolmeRioException {
		DataFlowHeuristicBase heuristic = DataFlowHeuristicFactory.create(language, entities);
		List<ControlFlowGraph> graphs = new ArrayList<>();
		for (ShallowEntity method : ShallowEntityTraversalUtils.listMethodsNonRecursive(entities)) {
			if (heuristic.isMethodWithBody(method)) {
				graphs.add(new CFGConstructor(heuristic, uniformPath, createLambdaGraphs).build(method));
			}
		}
		return graphs;
	}

	/** Builds the graph of the method (or lambda). */
	private ControlFlowGraph build(ShallowEntity method) {
		ControlFlowNode root = createNode(List.of(), EStatementKind.METHOD_ENTRY, method, false, false);
		buildSequence(method.getChildren());
		openEnds.addAll(returns);
		ControlFlowNode exit = createNode(List.of(), EStatementKind.SYNTHETIC, method, false, false);
		String name = method.getName() != null ? method.getName() : method.getSubtype() + "@" + method.getStartLine();
		return new ControlFlowGraph(uniformPath, name, List.of(method), root, exit);
	}

	/** Creates a node reached from the open ends, which then is the only open end. */
	private ControlFlowNode createNode(List<IToken> tokens, EStatementKind kind, @Nullable ShallowEntity entity,
			boolean conditional, boolean assume) {
		ControlFlowNode node = new ControlFlowNode(nextId++, tokens, kind, entity, heuristic, conditional, assume);
		for (ControlFlowNode end : openEnds) {
			end.addSuccessor(node);
		}
		openEnds = new ArrayList<>(List.of(node));
		return node;
	}

	/** Creates the synthetic assume node of a branch starting at the condition. */
	private void createAssumeNode(ControlFlowNode condition, ShallowEntity entity) {
		openEnds = new ArrayList<>(List.of(condition));
		createNode(List.of(), EStatementKind.SYNTHETIC, entity, false, true);
	}

	/** Builds the nodes of the entities (the statements of a block) in their order. */
	private void buildSequence(List<ShallowEntity> entities) {
		for (int i = 0; i < entities.size(); i++) {
			ShallowEntity entity = entities.get(i);
			EStatementKind kind = heuristic.getKind(entity);
			switch (kind) {
			case IF, ELSE_IF -> {
				List<ShallowEntity> continuations = collectFollowers(entity, entities, i,
						Set.of(EStatementKind.ELSE_IF, EStatementKind.ELSE));
				i += continuations.size() - countChildren(entity, continuations);
				buildIf(entity, continuations);
			}
			case TRY -> {
				List<ShallowEntity> handlers = collectFollowers(entity, entities, i,
						Set.of(EStatementKind.CATCH, EStatementKind.FINALLY));
				i += handlers.size() - countChildren(entity, handlers);
				buildTry(entity, handlers);
			}
			case LOOP -> buildLoop(entity);
			case DO_WHILE -> buildDoWhile(entity);
			case SWITCH -> buildSwitch(entity);
			case BLOCK, ELSE, CATCH, FINALLY -> {
				createNode(entity.ownStartTokens(), kind, entity, false, false);
				buildSequence(entity.getChildren());
			}
			case RETURN -> jump(createStatementNode(entity, kind), returns);
			case BREAK -> jump(createStatementNode(entity, kind), findContext(false).breaks);
			case CONTINUE -> jump(createStatementNode(entity, kind), findContext(true).continues);
			case EXIT -> jump(createStatementNode(entity, kind), contexts.stream().anyMatch(context -> context.loop)
					? findContext(true).breaks : returns);
			case CHECK -> findContext(true).continues
					.add(createNode(entity.includedTokens(), kind, entity, true, false));
			case CASE_LABEL, IGNORED, METHOD_ENTRY, SYNTHETIC -> {
				// no control flow of their own
			}
			default -> createStatementNode(entity, kind);
			}
		}
	}

	/**
	 * Returns the continuations of an if (else if, else) or a try (catch, finally): its children of the kinds and the
	 * directly following siblings of the kinds (up to and including an else).
	 */
	private List<ShallowEntity> collectFollowers(ShallowEntity entity, List<ShallowEntity> siblings, int index,
			Set<EStatementKind> kinds) {
		List<ShallowEntity> result = new ArrayList<>(
				entity.getChildren().stream().filter(child -> kinds.contains(heuristic.getKind(child))).toList());
		for (int i = index + 1; i < siblings.size() && kinds.contains(heuristic.getKind(siblings.get(i))); i++) {
			result.add(siblings.get(i));
			if (heuristic.getKind(siblings.get(i)) == EStatementKind.ELSE) {
				break;
			}
		}
		return result;
	}

	private static int countChildren(ShallowEntity entity, Collection<ShallowEntity> entities) {
		return (int) entities.stream().filter(candidate -> candidate.getParent() == entity).count();
	}

	/** Returns the children of the entity that are none of its continuations. */
	private static List<ShallowEntity> getBody(ShallowEntity entity, Collection<ShallowEntity> continuations) {
		return entity.getChildren().stream().filter(child -> !continuations.contains(child)).toList();
	}

	/** Builds an if (or else if) whose else ifs and else are the continuations. */
	private void buildIf(ShallowEntity entity, List<ShallowEntity> continuations) {
		ControlFlowNode condition = createNode(entity.ownStartTokens(), heuristic.getKind(entity), entity, true,
				false);
		buildBranch(condition, entity, getBody(entity, continuations));
		List<ControlFlowNode> ends = openEnds;
		if (continuations.isEmpty()) {
			createAssumeNode(condition, entity);
		} else {
			openEnds = new ArrayList<>(List.of(condition));
			ShallowEntity next = continuations.getFirst();
			if (heuristic.getKind(next) == EStatementKind.ELSE_IF) {
				buildIf(next, continuations.subList(1, continuations.size()));
			} else {
				createNode(next.ownStartTokens(), EStatementKind.ELSE, next, false, false);
				buildSequence(next.getChildren());
			}
		}
		ends.addAll(openEnds);
		openEnds = ends;
	}

	/** Builds a branch starting at the condition; an empty branch starts with an assume node. */
	private void buildBranch(ControlFlowNode condition, ShallowEntity entity, List<ShallowEntity> body) {
		openEnds = new ArrayList<>(List.of(condition));
		int firstId = nextId;
		buildSequence(body);
		if (nextId == firstId) {
			createAssumeNode(condition, entity);
		}
	}

	/** Builds a loop that checks its head before each iteration. */
	private void buildLoop(ShallowEntity entity) {
		ControlFlowNode head = createNode(entity.ownStartTokens(), EStatementKind.LOOP, entity, true, false);
		JumpContext context = enter(true);
		buildBranch(head, entity, entity.getChildren());
		openEnds.addAll(context.continues);
		for (ControlFlowNode end : openEnds) {
			end.addSuccessor(head);
		}
		createAssumeNode(head, entity);
		leave(context);
	}

	/** Builds a loop that checks its tail after each iteration. */
	private void buildDoWhile(ShallowEntity entity) {
		ControlFlowNode head = createNode(entity.ownStartTokens(), EStatementKind.DO_WHILE, entity, false, false);
		JumpContext context = enter(true);
		buildSequence(entity.getChildren());
		openEnds.addAll(context.continues);
		ControlFlowNode condition = createNode(entity.ownEndTokens(), EStatementKind.DO_WHILE, entity, true, false);
		condition.addSuccessor(head);
		createAssumeNode(condition, entity);
		leave(context);
	}

	/** Builds a try with its catches and finally. Any catch may be entered from the start of the try. */
	private void buildTry(ShallowEntity entity, List<ShallowEntity> handlers) {
		ControlFlowNode start = createNode(entity.ownStartTokens(), EStatementKind.TRY, entity, false, false);
		buildSequence(getBody(entity, handlers));
		List<ControlFlowNode> ends = openEnds;
		ShallowEntity finallyBlock = null;
		for (ShallowEntity handler : handlers) {
			if (heuristic.getKind(handler) == EStatementKind.FINALLY) {
				finallyBlock = handler;
				continue;
			}
			openEnds = new ArrayList<>(List.of(start));
			createNode(handler.ownStartTokens(), EStatementKind.CATCH, handler, false, false);
			buildSequence(handler.getChildren());
			ends.addAll(openEnds);
		}
		openEnds = ends;
		if (finallyBlock != null) {
			createNode(finallyBlock.ownStartTokens(), EStatementKind.FINALLY, finallyBlock, false, false);
			buildSequence(finallyBlock.getChildren());
		}
	}

	/** Builds a switch (see the class comment). */
	private void buildSwitch(ShallowEntity entity) {
		ControlFlowNode head = createNode(entity.ownStartTokens(), EStatementKind.SWITCH, entity, false, false);
		JumpContext context = enter(false);
		List<ControlFlowNode> fallThrough = new ArrayList<>();
		boolean hasDefault = false;
		for (CaseGroup group : groupCases(entity)) {
			hasDefault |= group.labels.stream().anyMatch(heuristic::isDefaultLabel);
			if (heuristic.hasImplicitCaseBreak()) {
				context.breaks.addAll(fallThrough);
				fallThrough = new ArrayList<>();
			}
			openEnds = fallThrough;
			boolean hasStatements = group.body.stream().anyMatch(this::createsNodes);
			int syntheticLabels = hasStatements ? group.labels.size() - 1 : group.labels.size();
			for (int i = 0; i < syntheticLabels; i++) {
				head.addSuccessor(createNode(List.of(), EStatementKind.CASE_LABEL, group.labels.get(i), false, false));
			}
			if (hasStatements && !group.labels.isEmpty()) {
				openEnds.add(head);
			}
			buildSequence(group.body);
			fallThrough = openEnds;
		}
		openEnds = fallThrough;
		if (!hasDefault) {
			openEnds.add(head);
		}
		leave(context);
	}

	/** Returns whether the entity makes nodes in the graph. */
	private boolean createsNodes(ShallowEntity entity) {
		EStatementKind kind = heuristic.getKind(entity);
		return kind != EStatementKind.IGNORED && kind != EStatementKind.CASE_LABEL;
	}

	/**
	 * Groups the children of a switch into runs of labels and the statements after them. Labels with children (as
	 * ABAP's when) form a group with their children.
	 */
	private List<CaseGroup> groupCases(ShallowEntity entity) {
		List<CaseGroup> groups = new ArrayList<>();
		CaseGroup current = null;
		for (ShallowEntity child : entity.getChildren()) {
			if (heuristic.getKind(child) == EStatementKind.CASE_LABEL && child.hasChildren()) {
				groups.add(new CaseGroup(new ArrayList<>(List.of(child)), child.getChildren()));
				current = null;
			} else if (heuristic.getKind(child) == EStatementKind.CASE_LABEL) {
				if (current == null || !current.body.isEmpty()) {
					current = new CaseGroup(new ArrayList<>(), new ArrayList<>());
					groups.add(current);
				}
				current.labels.add(child);
			} else {
				if (current == null) {
					current = new CaseGroup(new ArrayList<>(), new ArrayList<>());
					groups.add(current);
				}
				current.body.add(child);
			}
		}
		return groups;
	}

	/**
	 * Creates the node of a statement, with the graphs of its lambdas if these are requested (their node ids follow
	 * those of the statement's graph).
	 */
	private ControlFlowNode createStatementNode(ShallowEntity entity, EStatementKind kind) {
		if (!createLambdaGraphs) {
			return createNode(entity.includedTokens(), kind, entity, false, false);
		}
		List<IToken> tokens = entity.ownTokens().stream().flatMap(List::stream).toList();
		ControlFlowNode node = createNode(tokens, kind, entity, false, false);
		for (ShallowEntity child : entity.getChildren()) {
			if (heuristic.isMethodWithBody(child)) {
				CFGConstructor lambdaConstructor = new CFGConstructor(heuristic, uniformPath, true);
				lambdaConstructor.nextId = nextId;
				node.addLambda(lambdaConstructor.build(child));
				nextId = lambdaConstructor.nextId;
			}
		}
		return node;
	}

	/** Lets the node jump to the targets collected in the list; no control flows on from it. */
	private void jump(ControlFlowNode node, List<ControlFlowNode> targets) {
		targets.add(node);
		openEnds = new ArrayList<>();
	}

	/**
	 * Returns the innermost loop (or loop or switch); the targets of a method-level context (returns) if there is
	 * none.
	 */
	private JumpContext findContext(boolean loopOnly) {
		for (JumpContext context : contexts) {
			if (context.loop || !loopOnly) {
				return context;
			}
		}
		return new JumpContext(false, returns, returns);
	}

	private JumpContext enter(boolean loop) {
		JumpContext context = new JumpContext(loop, new ArrayList<>(), new ArrayList<>());
		contexts.push(context);
		return context;
	}

	private void leave(JumpContext context) {
		contexts.remove(context);
		openEnds.addAll(context.breaks);
	}

	/**
	 * A loop or switch that break and continue statements leave.
	 *
	 * @param breaks
	 *            the nodes leaving the loop or switch.
	 * @param continues
	 *            the nodes going to the next iteration of the loop.
	 */
	private record JumpContext(boolean loop, List<ControlFlowNode> breaks, List<ControlFlowNode> continues) {
	}

	/** A run of case labels and the statements after them. */
	private record CaseGroup(List<ShallowEntity> labels, List<ShallowEntity> body) {
	}
}
