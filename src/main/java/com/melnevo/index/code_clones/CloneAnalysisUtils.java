package com.melnevo.index.code_clones;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.code_clones.core.Clone;
import com.melnevo.index.code_clones.core.CloneClass;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.Unmodifiable;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Helper methods for clone detection.
 */
public final class CloneAnalysisUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Key for the {@link CloneChunkIndexSynchronizer#chunkLength} parameter. */
	public static final String CHUNK_LENGTH_PARAMETER = "chunk-length";

	/** Key for the {@link CloneChunkIndexSynchronizer#cloneDetectionEnablement} parameter. */
	public static final String CLONE_DETECTION_ENABLEMENT_PARAMETER = "clone-detection-enablement";

	/** Key for the {@link CloneChunkIndexSynchronizer#ignoredUniformPathPatterns} parameter. */
	public static final String IGNORED_PATTERN_PARAMETER = "ignored-pattern";

	/** Converts the ignored uniform path patterns of each code scope from Ant patterns and compiles them. */
	@NonNull
	public static CodeScopeAware<PatternList> compileUniformPathPatterns(
			@NonNull CodeScopeAware<List<String>> ignoredUniformPathPatterns
	) {
		// Compiles the pattern list separately for every code scope, keeping the scope mapping
		// intact.
		return ignoredUniformPathPatterns.map(CloneAnalysisUtils::compileUniformPathPatterns);
	}

	private static @NonNull PatternList compileUniformPathPatterns(@NonNull List<String> ignoredUniformPathPatterns) {
		PatternList patternList = new PatternList();
		for (String pattern : ignoredUniformPathPatterns) {
			try {
				// Each Ant pattern is converted into a regular expression before it is added to
				// the list.
				patternList.add(AntPatternUtils.convertPattern(pattern, true));
			} catch (PatternSyntaxException e) {
				// An invalid pattern is logged and dropped, so the remaining patterns still apply
				// instead of the whole step failing.
				LOGGER.error("Failed to convert Ant pattern '{}'. Skipping this pattern!", pattern, e);
			}
		}
		return patternList;
	}

	/**
	 * Checks whether the given token element is not ignored by the given options.
	 */
	public static boolean isNonIgnoredElement(
        @NonNull TokenElementInfo tokenElement,
        @NonNull CodeScopeAware<Boolean> cloneDetectionEnablement,
        @NonNull CodeScopeAware<PatternList> compiledIgnoredUniformPathPatterns
    ) {
		CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement);
		String uniformPath = tokenElement.getUniformPath();
		// All four conditions must hold: the language is supported, the path is not an
		// architecture file, no ignore pattern of the scope matches, and detection is enabled for
		// the scope.
		return isNonIgnoredLanguage(tokenElement.getLanguage())
            && isNonIgnoredPath(uniformPath)
            && !compiledIgnoredUniformPathPatterns.getValueWithDefault(codeScope).findsAnyIn(uniformPath)
            && cloneDetectionEnablement.getValue(codeScope);
	}

	/** Whether this {@code uniformPath} is not an architecture file. */
	public static boolean isNonIgnoredPath(@NonNull String uniformPath) {
		return !UniformPathUtils.isArchitectureFile(uniformPath);
	}

	/** Whether this {@code language} is not {@link ELanguage#ABAP_DDIC} or an unsupported WIA language. */
	public static boolean isNonIgnoredLanguage(@Nullable ELanguage language) {
		// A null language passes the first comparison and is then judged by the WIA check alone.
		return language != ELanguage.ABAP_DDIC && !CloneWiaUtils.isUnsupportedWiaLanguage(language);
	}

	/**  Get a set of all uniform paths of the clones in the given {@code cloneClasses}. */
	public static @NonNull @Unmodifiable Set<String> getCloneUniformPaths(@NonNull Collection<CloneClass> cloneClasses) {
		// Duplicate paths of several clones in the same file collapse into one entry.
		return cloneClasses.stream()
				.flatMap(cloneClass -> cloneClass.getClones().stream())
				.map(Clone::getUniformPath)
				.collect(Collectors.toSet());
	}

	private CloneAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
