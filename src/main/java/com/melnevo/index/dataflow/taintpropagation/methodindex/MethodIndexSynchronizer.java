/*
 * Collects the procedures of the added or changed ABAP files in the content delta and writes them
 * to the MethodIndex. setMethods receives every key of the delta, so for each of those paths the
 * stored procedures are replaced by the newly extracted ones. A path that yields no procedures,
 * such as a removed file, ends with none.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor.ExtractedMethod;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Keeps the {@link MethodIndex} in step with the ABAP files of the content index.
 */
public class MethodIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodIndex methodIndex;

	@Override
	public void execute() throws StorageException {
		List<MethodInfo> methods = new ArrayList<>();
		// Only added or changed paths are read; the other keys of the delta contribute no
		// procedures.
		for (TokenElementInfo element : contentIndex
				.getTokenElementsByUniformPath(contentDelta.getAddedOrChangedKeysAsStrings()).values()) {
			if (element.getLanguage() != ELanguage.ABAP) {
				continue;
			}
			try {
				// Only the MethodInfo of each extracted procedure is kept; its graph is not needed
				// here.
				AbapMethodExtractor.extract(element).stream().map(ExtractedMethod::info).forEach(methods::add);
			} catch (SolmeRioException e) {
				// After a failure the file's old entries are still removed at the end, and no new
				// ones replace them.
				LOGGER.error("Could not extract the procedures of {}", element.getUniformPath(), e);
			}
		}
		methodIndex.setMethods(contentDelta.getAllKeysAsStrings(), methods);
	}
}
