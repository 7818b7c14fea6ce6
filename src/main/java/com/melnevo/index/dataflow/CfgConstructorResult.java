package com.melnevo.index.dataflow;

import java.util.List;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The entities of a file and the control flow graphs constructed from them.
 */
public class CfgConstructorResult {

	private final List<ShallowEntity> entities;

	private final List<ControlFlowGraph> graphs;

	/** Constructor. */
	public CfgConstructorResult(List<ShallowEntity> entities, List<ControlFlowGraph> graphs) {
		this.entities = entities;
		this.graphs = graphs;
	}

	/** Returns the entities of the file. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the graphs of the methods of the file. */
	public List<ControlFlowGraph> getGraphs() {
		return graphs;
	}
}
