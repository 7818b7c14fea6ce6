package com.melnevo.service.findings.refactoring;

import java.util.List;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A method for which extract method refactorings are suggested: its entity, the attributes of its class (which an
 * extracted method can access without parameters) and its control flow graph.
 */
public class Method {

	private final ShallowEntity entity;

	private final List<String> globalVariables;

	private final ControlFlowGraph cfg;

	/** Constructor. */
	public Method(ShallowEntity entity, List<String> globalVariables, ControlFlowGraph cfg) {
		this.entity = entity;
		this.globalVariables = List.copyOf(globalVariables);
		this.cfg = cfg;
	}

	/** Returns the entity of the method. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the names of the attributes of the classes around the method. */
	public List<String> getGlobalVariables() {
		return globalVariables;
	}

	/** Returns the control flow graph of the method. */
	public ControlFlowGraph getCfg() {
		return cfg;
	}

	/** Returns the number of lines of the method. */
	public int getLength() {
		return entity.getEndLine() - entity.getStartLine() + 1;
	}
}
