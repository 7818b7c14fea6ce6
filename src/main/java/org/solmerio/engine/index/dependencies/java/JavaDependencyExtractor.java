/*
 * Applies the JVM base extraction to Java, treating dots as namespace separators.
 */
package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;

public class JavaDependencyExtractor extends JvmDependencyExtractorBase {

	public JavaDependencyExtractor() {
		super(ETokenType.DOT);
	}

}
