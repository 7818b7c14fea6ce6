package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/** Utility for computing token element information. */
public interface ITokenElementInfoExtractor {

	/**
	 * Returns true iff the data can be extracted from the given source file.
	 */
	boolean canExtractFromSourceFile(ELanguage language, byte[] content, String path) throws SolmeRioException;

	/** Returns token element information for the given file. */
	BasicTokenElementInfo getElementInfo(ELanguage language, byte[] content, String path) throws SolmeRioException;

}
