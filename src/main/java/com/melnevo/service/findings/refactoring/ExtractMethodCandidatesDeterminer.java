package com.melnevo.service.findings.refactoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.ReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.EStatementKind;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Determines the runs of consecutive statements of a block of a method that can be extracted into methods of their
 * own. A run must span at least {@link #MIN_CANDIDATE_LINES} lines, must not be the whole method, must not separate
 * an if from its else (or a try from its catch) and must not jump out of itself (return, or break and continue of
 * loops around it). The extracted method needs the local variables (and parameters) as input that the run reads
 * before writing them, and returns the local variables it writes that are read after it. Candidates are rated by
 * the lines they take from the method (at most half of it counts) less a penalty for their parameters, and returned
 * best first.
 */
public class ExtractMethodCandidatesDeterminer {

	/** The minimal number of lines of a candidate. */
	private static final int MIN_CANDIDATE_LINES = 3;

	/** The kinds of statements that continue the statement before them. */
	private static final Set<EStatementKind> CONTINUATIONS = EnumSet.of(EStatementKind.ELSE,
			EStatementKind.ELSE_IF, EStatementKind.CATCH, EStatementKind.FINALLY);

	/** The kinds of statements that leave loops or the method. */
	private static final Set<EStatementKind> JUMPS = EnumSet.of(EStatementKind.RETURN, EStatementKind.BREAK,
			EStatementKind.CONTINUE, EStatementKind.EXIT, EStatementKind.CHECK);

	private final Method method;

	/** The line the candidates must contain, or -1. */
	private final int focusLine;

	/** The kinds of the statements of the method. */
	private final Map<ShallowEntity, EStatementKind> kinds = new HashMap<>();

	/** The nodes with tokens, in the order of their tokens. */
	private final List<ControlFlowNode> statementNodes = new ArrayList<>();

	/** The local variables and parameters of the method. */
	private final Set<String> localVariables = new HashSet<>();

	/**
	 * Constructor.
	 *
	 * @param focusLine
	 *            the line all candidates have to contain (e.g. the line of a deep nesting), or -1 for none.
	 */
	public ExtractMethodCandidatesDeterminer(Method method, int focusLine) {
		this.method = method;
		this.focusLine = focusLine;
		for (ControlFlowNode node : method.getCfg().listDepthFirst()) {
			localVariables.addAll(node.getReadWriteInfo().getDeclaredVariables());
			if (!node.isSynthetic() && node.getEntity() != null) {
				kinds.putIfAbsent(node.getEntity(), node.getKind());
				statementNodes.add(node);
			}
		}
		method.getGlobalVariables().forEach(localVariables::remove);
		statementNodes.sort(Comparator.comparingInt(node -> node.getTokens().getFirst().getOffset()));
	}

	/** Returns the candidates, best first. */
	public List<ExtractMethodCandidate> getRefactoringCandidates() {
		List<ExtractMethodCandidate> candidates = new ArrayList<>();
		for (ShallowEntity block : ShallowEntityTraversalUtils.listAllEntities(List.of(method.getEntity()))) {
			List<ShallowEntity> statements = block.getChildren().stream().filter(kinds::containsKey).toList();
			for (int first = 0; first < statements.size(); first++) {
				if (CONTINUATIONS.contains(kinds.get(statements.get(first)))) {
					continue;
				}
				for (int last = first; last < statements.size(); last++) {
					boolean wholeMethod = block == method.getEntity() && first == 0 && last == statements.size() - 1;
					if (!wholeMethod && (last + 1 == statements.size()
							|| !CONTINUATIONS.contains(kinds.get(statements.get(last + 1))))) {
						addCandidate(statements.get(first), statements.get(last), candidates);
					}
				}
			}
		}
		candidates.sort(Comparator.comparingInt(ExtractMethodCandidate::getScore).reversed()
				.thenComparingInt(ExtractMethodCandidate::getStartLine));
		return candidates;
	}

	/** Adds the run of statements from first to last as candidate, if it is one. */
	private void addCandidate(ShallowEntity first, ShallowEntity last, List<ExtractMethodCandidate> candidates) {
		int startLine = first.getStartLine();
		int endLine = last.getEndLine();
		int lines = endLine - startLine + 1;
		if (lines < MIN_CANDIDATE_LINES || focusLine >= 0 && (focusLine < startLine || focusLine > endLine)) {
			return;
		}
		int startOffset = first.getStartOffset();
		int endOffset = last.getEndOffset();
		List<ControlFlowNode> region = new ArrayList<>();
		Set<String> readAfter = new HashSet<>();
		Set<String> declaredAfter = new HashSet<>();
		for (ControlFlowNode node : statementNodes) {
			int offset = node.getTokens().getFirst().getOffset();
			if (offset > endOffset) {
				// a later declaration (e.g. of a loop variable) starts a new variable: its reads are not the run's
				declaredAfter.addAll(node.getReadWriteInfo().getDeclaredVariables());
				node.getReadWriteInfo().getReadVariables().stream()
						.filter(variable -> !declaredAfter.contains(variable)).forEach(readAfter::add);
			} else if (offset >= startOffset) {
				region.add(node);
			}
		}
		if (region.stream().anyMatch(node -> leavesRegion(node, startOffset))) {
			return;
		}

		Map<String, Boolean> firstAccessIsRead = new LinkedHashMap<>();
		Set<String> declared = new HashSet<>();
		Set<String> written = new HashSet<>();
		for (ControlFlowNode node : region) {
			ReadWriteInfo info = node.getReadWriteInfo();
			for (ReadWriteInfo.VariableRead read : info.getAllReads()) {
				firstAccessIsRead.putIfAbsent(read.variable(), true);
			}
			for (VariableWrite write : info.getAllWrites()) {
				firstAccessIsRead.putIfAbsent(write.getChangedVariable(), write.partial());
				written.add(write.getChangedVariable());
				if (write.declaration()) {
					declared.add(write.getChangedVariable());
				}
			}
		}
		Set<String> inputs = new HashSet<>();
		firstAccessIsRead.forEach((variable, read) -> {
			if (read && localVariables.contains(variable) && !declared.contains(variable)) {
				inputs.add(variable);
			}
		});
		written.retainAll(readAfter);
		written.retainAll(localVariables);

		int score = Math.min(lines, method.getLength() - lines) - 2 * inputs.size() - 3 * written.size()
				- 5 * Math.max(0, written.size() - 1);
		candidates.add(new ExtractMethodCandidate(startLine, endLine, inputs, written, score));
	}

	/**
	 * Returns whether the node leaves the run of statements starting at the offset: a return, or a jump of a loop
	 * (or switch) that starts before the run.
	 */
	private boolean leavesRegion(ControlFlowNode node, int startOffset) {
		if (!JUMPS.contains(node.getKind())) {
			return false;
		}
		if (node.getKind() == EStatementKind.RETURN) {
			return true;
		}
		for (ShallowEntity parent = node.getEntity().getParent(); parent != null; parent = parent.getParent()) {
			EStatementKind kind = kinds.get(parent);
			if (kind == EStatementKind.LOOP || kind == EStatementKind.DO_WHILE
					|| kind == EStatementKind.SWITCH && node.getKind() == EStatementKind.BREAK) {
				return parent.getStartOffset() < startOffset;
			}
		}
		return true;
	}
}
