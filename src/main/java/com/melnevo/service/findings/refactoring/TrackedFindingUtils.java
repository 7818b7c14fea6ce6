package com.melnevo.service.findings.refactoring;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Utility methods for the lines of tracked findings and the methods they lie in.
 */
final class TrackedFindingUtils {

	private TrackedFindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the (1-based) first line of the finding; 1 for findings not located in a text region. */
	static int getStartLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		return location instanceof TextRegionLocation region ? region.getRawStartLine() : 1;
	}

	/** Returns the (1-based) last line of the finding; 1 for findings not located in a text region. */
	static int getEndLine(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		return location instanceof TextRegionLocation region ? region.getRawEndLine() : 1;
	}

	/** Returns the first of the graphs whose method contains the first line of the finding. */
	static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(List<ControlFlowGraph> graphs,
			TrackedFinding finding) throws SolmeRioException {
		int line = getStartLine(finding);
		for (ControlFlowGraph graph : graphs) {
			for (ShallowEntity entity : graph.getEntities()) {
				if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
					return graph;
				}
			}
		}
		throw new SolmeRioException("No method contains line " + line + " of finding " + finding.getId());
	}
}
