package com.melnevo.index.check;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.util.clang.ClangAstUtils;

/**
 * Base class of the analysis steps that run parts of the check framework (checks or extraction phases) on the token
 * elements of changed files. It determines the files to analyze from the content delta and prepares the context of
 * a file for the {@link ECheckParameter}s of what runs on it.
 */
public abstract class CheckProcessorBase extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Delta of the token elements. */
	@DeltaSource.Named(index = TokenElementIndex.class, name = TokenElementIndex.INDEX_NAME)
	protected KeyDelta contentDelta;

	/** The token elements. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = TokenElementIndex.INDEX_NAME)
	protected TokenElementIndex contentIndex;

	/** Whether elements hidden (e.g. by a preprocessor) are analyzed, see {@link ECheckParameter#RUN_ON_HIDDEN_ELEMENTS}. */
	private boolean runOnHiddenElements;

	/**
	 * Returns the uniform paths of the token elements to analyze: those added or changed. The parameters are those
	 * of everything run in this step; they decide whether hidden elements are handled (see
	 * {@link #elementIsHandledByCheckFramework(TokenElementInfo)}).
	 */
	protected Set<String> determineTokenElementsToAnalyze(EnumSet<ECheckParameter> parameters)
			throws StorageException {
		runOnHiddenElements = parameters.contains(ECheckParameter.RUN_ON_HIDDEN_ELEMENTS);
		return new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
	}

	/** Returns the uniform paths of the token elements deleted from the content index. */
	protected List<String> determineDeletedElements() {
		return contentDelta.getDeletedKeysAsStrings();
	}

	/** Returns whether the element is analyzed, i.e. it is visible or hidden elements are analyzed as well. */
	protected boolean elementIsHandledByCheckFramework(TokenElementInfo element) {
		return runOnHiddenElements || !HiddenTokenElementDetail.isHidden(element);
	}

	/**
	 * Prepares the data of the context's current element that the parameters require and the context does not
	 * compute on demand, i.e. the clang AST for {@link ECheckParameter#CLANG}.
	 */
	protected void prepareContext(TokenElementContextBase context, Set<ECheckParameter> parameters)
			throws SolmeRioException {
		if (parameters.contains(ECheckParameter.CLANG)
				&& ClangAstUtils.CLANG_ENABLED_LANGUAGES.contains(context.getLanguage())) {
			context.ensureClangAstInitialized();
		}
	}

	/**
	 * Returns whether the context holds the clang AST that a check (or phase) with the given parameters needs for
	 * the element. Elements of languages without clang support need none.
	 */
	protected static boolean isClangReadyForChecks(Set<ECheckParameter> parameters, TokenElementContextBase context,
			Class<?> checkClass, TokenElementInfo element) {
		if (!parameters.contains(ECheckParameter.CLANG)
				|| !ClangAstUtils.CLANG_ENABLED_LANGUAGES.contains(element.getLanguage())
				|| context.clangAstIsInitialized()) {
			return true;
		}
		LOGGER.debug("Skipping {} on {}: no clang AST available", checkClass.getName(), element.getUniformPath());
		return false;
	}
}
