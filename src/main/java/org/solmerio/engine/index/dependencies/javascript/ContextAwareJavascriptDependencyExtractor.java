/*
 * Abstract base for JavaScript extractors that map each dependency found in one file's tokens to
 * the places where it occurs, handing name resolution to a shared context.
 */
package org.solmerio.engine.index.dependencies.javascript;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Subclasses share the given JavascriptDependencyExtractor, which resolves import strings to type
 * names.
 */
public abstract class ContextAwareJavascriptDependencyExtractor {

	protected final JavascriptDependencyExtractor extractorContext;

	protected ContextAwareJavascriptDependencyExtractor(
			JavascriptDependencyExtractor extractorContext) {
		this.extractorContext = extractorContext;
	}

	/**
	 * A resolved type name can map to several locations, one for each reference that produced it.
	 */
	protected abstract ListMap<String, ElementLocation> getDependenciesLocations(
			TokenElementInfo tokenElementInfo);

}
