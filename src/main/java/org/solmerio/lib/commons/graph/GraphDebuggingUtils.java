package org.solmerio.lib.commons.graph;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/** Creates textual representations of graphs for debugging. */
public final class GraphDebuggingUtils {

	private GraphDebuggingUtils() {
		// utility class
	}

	/**
	 * Returns the graph reachable from the root in the DOT language of Graphviz.
	 *
	 * @param idFunction
	 *            returns the identifier (shown as label) of a node.
	 * @param successors
	 *            returns the nodes a node has edges to.
	 */
	public static <T> String getDotString(T root, Function<? super T, ?> idFunction,
			Function<? super T, ? extends Collection<? extends T>> successors) {
		StringBuilder dot = new StringBuilder("digraph G {\n");
		Set<T> visited = new LinkedHashSet<>();
		Deque<T> queue = new ArrayDeque<>();
		queue.add(root);
		visited.add(root);
		while (!queue.isEmpty()) {
			T node = queue.poll();
			dot.append("  ").append(quote(idFunction.apply(node))).append(";\n");
			for (T successor : successors.apply(node)) {
				dot.append("  ").append(quote(idFunction.apply(node))).append(" -> ")
						.append(quote(idFunction.apply(successor))).append(";\n");
				if (visited.add(successor)) {
					queue.add(successor);
				}
			}
		}
		return dot.append("}\n").toString();
	}

	private static String quote(Object id) {
		return '"' + String.valueOf(id).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
