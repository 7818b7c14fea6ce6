package com.melnevo.index.dataflow.controlflowgraph.heuristics;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.ReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The language-specific knowledge the control flow graph and the data flow need: the control flow role of entities,
 * the parameters of methods and the variables statements read and write.
 */
public abstract class DataFlowHeuristicBase {

	/** Returns the control flow role of the entity. */
	public abstract EStatementKind getKind(ShallowEntity entity);

	/** Returns whether the label (of kind {@link EStatementKind#CASE_LABEL}) is the default of its switch. */
	public abstract boolean isDefaultLabel(ShallowEntity label);

	/** Returns whether the control flow leaves a switch at the end of each case (instead of falling through). */
	public boolean hasImplicitCaseBreak() {
		return false;
	}

	/** Returns whether the entity is a method (or lambda) with a body of statements. */
	public boolean isMethodWithBody(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && !entity.getSubtype().contains("declaration");
	}

	/** Returns the tokens naming the parameters of the method. */
	public abstract List<IToken> getParameterTokens(ShallowEntity method);

	/** Returns the normalized name of the variable the token names. */
	public abstract String normalizeVariable(IToken token);

	/** Computes the variables the node reads and writes. */
	public ReadWriteInfo computeReadWriteInfo(ControlFlowNode node) {
		ShallowEntity entity = node.getEntity();
		if (node.getKind() == EStatementKind.METHOD_ENTRY && entity != null) {
			ReadWriteInfo info = new ReadWriteInfo();
			for (IToken parameter : getParameterTokens(entity)) {
				info.addWrite(new VariableWrite(normalizeVariable(parameter), parameter, true, false));
			}
			return info;
		}
		return node.isSynthetic() ? ReadWriteInfo.EMPTY : analyze(node.getTokens(), node.getKind());
	}

	/** Returns the variables the tokens of a statement of the kind read and write. */
	public ReadWriteInfo analyze(List<IToken> tokens, EStatementKind kind) {
		ReadWriteInfo info = new ReadWriteInfo();
		analyzeTokens(tokens, kind, info);
		return info;
	}

	/** Adds the reads and writes of the tokens of a node of the kind to the info. */
	protected abstract void analyzeTokens(List<IToken> tokens, EStatementKind kind, ReadWriteInfo info);

	/** Returns the type of the token at the index, or null outside of the list. */
	protected static @Nullable ETokenType typeAt(List<IToken> tokens, int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}
}
