package com.melnevo.index.dataflow.filters;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A filter for findings of a data flow analysis that are known to be false positives.
 */
public interface IFalsePositiveFilter {

	/**
	 * Returns whether the finding for the variable at the statement of the node is a false positive.
	 *
	 * @param entities
	 *            the shallow entities of the file.
	 * @param element
	 *            the file.
	 */
	boolean isFiltered(String variableName, ControlFlowNode statement, ControlFlowGraph graph,
			List<ShallowEntity> entities, TokenElementInfo element) throws SolmeRioException;
}
