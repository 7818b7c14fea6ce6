package com.melnevo.index.dataflow.controlflowgraph.utils;

import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods for control flow graphs.
 */
public final class ControlFlowUtils {

	private ControlFlowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the innermost entity with the subtype that contains the statement of the node (the entity of the node
	 * itself included). For nodes without entity, the entities of the graph are searched.
	 */
	public static Optional<ShallowEntity> getEntityOfStatement(ControlFlowGraph graph, ControlFlowNode node,
			String subtype) {
		ShallowEntity entity = node.getEntity();
		if (entity == null) {
			return graph.getEntities().stream().filter(candidate -> candidate.getSubtype().equals(subtype))
					.findFirst();
		}
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			if (current.getSubtype().equals(subtype)) {
				return Optional.of(current);
			}
		}
		return Optional.empty();
	}
}
