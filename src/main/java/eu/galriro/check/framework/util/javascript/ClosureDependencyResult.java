package eu.galriro.check.framework.util.javascript;

import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

import eu.galriro.check.framework.scanner.IToken;

/**
 * The dependencies of a file using the Closure library: per namespace the file declares, the required namespaces
 * with the tokens referring to them.
 */
public class ClosureDependencyResult {

	private final Map<String, SetMap<String, IToken>> dependenciesByNamespace;

	/** Constructor. */
	public ClosureDependencyResult(Map<String, SetMap<String, IToken>> dependenciesByNamespace) {
		this.dependenciesByNamespace = dependenciesByNamespace;
	}

	/** Returns, per declared namespace, the required namespaces with the tokens referring to them. */
	public Map<String, SetMap<String, IToken>> getDependenciesByNamespace() {
		return dependenciesByNamespace;
	}
}
