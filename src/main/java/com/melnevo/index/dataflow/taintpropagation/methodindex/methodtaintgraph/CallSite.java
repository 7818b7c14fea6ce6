package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.AbapDataFlowHeuristic.ECallKind;

/**
 * A call in a method, which its argument and return value references share.
 *
 * @param callee
 *            the lower-case name of the called procedure (without class).
 * @param qualifier
 *            the class of a static method call or the program of a form, empty for calls in the same class or program
 *            and null if unknown.
 * @param id
 *            the number of the call, unique in its method.
 * @param sapLibrary
 *            whether the call calls the SAP library and is assumed to propagate no taints (if calls to the SAP
 *            library are ignored).
 */
public record CallSite(String callee, @Nullable String qualifier, ECallKind kind, boolean dynamic, int id,
		boolean sapLibrary) implements Serializable {

	/**
	 * Returns whether a call calls the SAP library: a function module or a class outside of the customer namespace
	 * (Y*, Z*) that has no namespace or one of the SAP-owned namespaces (given with slashes, lower case).
	 */
	public static boolean isSapLibrary(String callee, @Nullable String qualifier, ECallKind kind,
			Set<String> sapNamespaces) {
		String name = kind == ECallKind.FUNCTION ? callee : qualifier;
		if (name == null || name.isEmpty() || kind == ECallKind.FORM || name.startsWith("y") || name.startsWith("z")) {
			return false;
		}
		if (name.startsWith("/")) {
			int end = name.indexOf('/', 1);
			return end > 0 && sapNamespaces.contains(name.substring(0, end + 1));
		}
		return true;
	}
}
