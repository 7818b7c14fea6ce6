package org.solmerio.engine.index.resource;

import com.melnevo.index.resource.FileIncludeLookup;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.EmptyMacroProvider;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.TargetTriple;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is an adapter for {@link CPreprocessor} which can make use of an index for resolving includes.
 */
public class IndexAwareCPreprocessor extends CPreprocessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The search path for include resolution. */
	private final List<String> includePath;

	/** Lookup of candidate files for include resolution. */
	private final FileIncludeLookup includeLookup;

	/** The uniform paths known to have no element in the index. */
	private final Set<String> nonExistingPaths;

	/** A map of already preprocessed include elements. */
	private final Map<String, IncludedTokens> cachedTokens;

	/**
	 * The token element index from which included files are read.
	 */
	private final BasicTokenElementIndex inputIndex;

	/**
	 * Constructor
	 *
	 * @param definedMacros
	 *            The basic set of defined macros.
	 * @param includePath
	 *            Path to find includes.
	 * @param includeLookup
	 *            Used for resolving includes.
	 * @param dropSourceCodeFromIncludedFiles
	 *            see {@link CPreprocessor#dropSourceCodeFromIncludedFiles}
	 * @param disallowRepeatedIncludes
	 *            see {@link CPreprocessor#disallowRepeatedIncludes}
	 */
	public IndexAwareCPreprocessor(List<MacroDefinition> definedMacros, List<String> includePath,
								   FileIncludeLookup includeLookup,
								   Set<String> nonExistingPaths, Map<String, IncludedTokens> cachedTokens,
								   BasicTokenElementIndex inputIndex,
								   boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {

		this(new ParsedMacroProvider(definedMacros),
				includePath, includeLookup, nonExistingPaths,
				cachedTokens, inputIndex, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	/**
	 * Constructor
	 *
	 * @param macroProvider
	 *            The provider for the basic set of macros.
	 * @param includePath
	 *            Path to find includes.
	 * @param includeLookup
	 *            Used for resolving includes.
	 * @param dropSourceCodeFromIncludedFiles
	 *            see {@link CPreprocessor#dropSourceCodeFromIncludedFiles}
	 * @param disallowRepeatedIncludes
	 *            see {@link CPreprocessor#disallowRepeatedIncludes}
	 */
	public IndexAwareCPreprocessor(ParsedMacroProvider macroProvider, List<String> includePath,
								   FileIncludeLookup includeLookup,
								   Set<String> nonExistingPaths,
								   Map<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
								   boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {
		this(macroProvider, includePath, includeLookup, nonExistingPaths, cachedTokens, inputIndex,
				dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes, null);
	}

	/** Constructor for the given target, whose predefined macros the preprocessor uses. */
	public IndexAwareCPreprocessor(ParsedMacroProvider macroProvider, List<String> includePath,
								   FileIncludeLookup includeLookup, Set<String> nonExistingPaths,
								   Map<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
								   boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes,
								   @Nullable TargetTriple targetTriple) {

		super(macroProvider, dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes, targetTriple);

		this.includePath = includePath;
		this.includeLookup = includeLookup;
		// These collections are written to on cache misses, so passing the same instances to
		// several preprocessors shares what they have learned.
		this.nonExistingPaths = nonExistingPaths;
		this.cachedTokens = cachedTokens;
		this.inputIndex = inputIndex;
	}

	/**
	 * Simplified constructor (does not use or apply an include path).
	 *
	 * @see #IndexAwareCPreprocessor(List, List, FileIncludeLookup, Set, Map, BasicTokenElementIndex, boolean, boolean)
	 */
	public IndexAwareCPreprocessor(FileIncludeLookup includeLookup,
								   Set<String> nonExistingPaths,
								   Map<String, IncludedTokens> cachedTokens, BasicTokenElementIndex inputIndex,
								   boolean dropSourceCodeFromIncludedFiles, boolean disallowRepeatedIncludes) {

		// The empty include path makes calculateLookupPaths fall back to the heuristic lookup.
		this(new ParsedMacroProvider(new EmptyMacroProvider()),
				Collections.emptyList(), includeLookup,
				nonExistingPaths, cachedTokens, inputIndex,
				dropSourceCodeFromIncludedFiles, disallowRepeatedIncludes);
	}

	/**
	 * Builds a {@link ParsedMacroProvider} and {@link ParsedMacroProvider#define(MacroDefinition) define}s all
	 * {@link MacroDefinition}s.
	 */
	public static ParsedMacroProvider buildMacroProvider(List<MacroDefinition> definedMacros) {
		// The macros are defined in list order, so later definitions are applied after earlier
		// ones.
		ParsedMacroProvider macroProvider = new ParsedMacroProvider(new EmptyMacroProvider());
		for (MacroDefinition macro : definedMacros) {
			macroProvider.define(macro);
		}
		return macroProvider;
	}

	/** {@inheritDoc} */
	@Override
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		// Lookup paths are in priority order: first the path relative to the including file, then
		// the include path entries or the heuristic match.
		List<String> lookupPaths = calculateLookupPaths(includingUniformPath, includedName);

		List<IncludedTokens> uniformPathAndTokenLists;
		try {
			uniformPathAndTokenLists = getUniformPathTokenLists(lookupPaths);
		} catch (StorageException e) {
			LOGGER.error("Failed to query content index: " + e.getMessage(), e);
			// Any failure to read the index is logged and treated as an unresolvable include
			// rather than aborting preprocessing.
			return IncludedTokens.empty();
		}

		for (IncludedTokens uniformPathAndTokenList : uniformPathAndTokenLists) {
			// A null entry means no resource exists at that path, so the first existing candidate
			// wins.
			if (uniformPathAndTokenList != null) {
				return uniformPathAndTokenList;
			}
		}

		return IncludedTokens.empty();
	}

	/**
	 * Retrieves tokens of preprocessor statements from resources referenced by a list of uniform paths,
	 * making use of internal artifact caches (not including contents from non-existing uniform paths
	 * and cached tokens). Resources for the remaining uniform paths are read from the
	 * {@link #inputIndex}. A null value in the result list means that there is no
	 * resource for this resource query index.
	 */
	private List<IncludedTokens> getUniformPathTokenLists(List<String> paths) throws StorageException {
		List<Integer> missingIndexes = new ArrayList<>();
		List<String> missingPaths = new ArrayList<>();

		// The result has one entry per path, in the same order. The missing lists record the
		// positions still to be filled from the index.
		List<IncludedTokens> result = fillNonExistingAndCachedTokens(paths, missingIndexes, missingPaths);

		if (!missingIndexes.isEmpty()) {
			// Uncached paths are fetched from the index in one batch, and only when there are any.
			insertMissingTokens(result, missingIndexes, missingPaths);
		}
		return result;
	}

	/**
	 * Collects either null or cached tokens for the specified paths.
	 * Collects in addition the paths and their positions for which cache content is missing.
	 */
	private List<IncludedTokens> fillNonExistingAndCachedTokens(List<String> paths,
																List<Integer> missingIndexes,
																List<String> missingPaths) {

		List<IncludedTokens> result = new ArrayList<>();

		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);

			if (nonExistingPaths.contains(path)) {
				// Paths already known to be absent are not queried again.
				result.add(null);
			} else if (cachedTokens.containsKey(path)) {
				result.add(cachedTokens.get(path));
			} else {
				result.add(null);
				missingIndexes.add(i);
				missingPaths.add(path);
			}
		}
		return result;
	}

	/**
	 * Given a list of positions in a result list of indexes representing the respective uniform paths in
	 * a list `missingPaths` , this function fills null values for non-existing uniform paths and
	 * the new tokens extracted by preprocessor-aware scanner for missing uniform paths.
	 */
	private void insertMissingTokens(List<IncludedTokens> result, List<Integer> missingIndexes,
									 List<String> missingPaths) throws StorageException {

		// The values are expected to be positionally aligned with missingPaths, with null for
		// absent elements.
		List<BasicTokenElementInfo> elements = inputIndex.getValues(missingPaths);

		for (int i = 0; i < missingIndexes.size(); i++) {
			BasicTokenElementInfo element = elements.get(i);
			if (element == null) {
				result.set(missingIndexes.get(i), null);
				// Paths found absent are remembered, so later lookups can skip the index.
				nonExistingPaths.add(missingPaths.get(i));
			} else {
				IncludedTokens includedTokens = new IncludedTokens(element.getUniformPath(),
						extractPreprocessorTokens(element.getUniformPath(), element.getText()));
				result.set(missingIndexes.get(i), includedTokens);
				// The cache key is the requested path, while the tokens carry the element's own
				// uniform path.
				cachedTokens.put(missingPaths.get(i), includedTokens);
			}
		}
	}

	/**
	 * Extract preprocessor tokens used for handling include statements by
	 * the {@link IndexAwareCPreprocessor}.
	 */
	private static List<IToken> extractPreprocessorTokens(String uniformPath, String code) {
		// Files are always scanned as C++, whatever language the including file is. Comment tokens
		// are dropped before the tokens are cached.
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.CPP, uniformPath);
		return CollectionUtils.filter(tokens,
				token -> token.getType().getTokenClass() != ETokenClass.COMMENT);
	}

	/**
	 * Calculates the lookup paths for the given include path and include string.
	 */
	private List<String> calculateLookupPaths(String includingUniformPath, String includedName) {
		List<String> lookupPaths = new ArrayList<>();
		lookupPaths.add(UniformPathUtils.resolveRelativePath(includingUniformPath, includedName));

		// The heuristic lookup is used only when no include path is configured.
		if (includePath.isEmpty()) {
			String resolvedName = includeLookup.heuristicallyResolveInclude(includingUniformPath, includedName);
			if (resolvedName != null) {
				lookupPaths.add(resolvedName);
			}
		} else {
			for (String includeEntry : includePath) {
				String path = includeEntry + UniformPathUtils.SEPARATOR + includedName;
				// Separators are normalized and the path is cleaned, so entries such as a/../b
				// match the index keys.
				lookupPaths.add(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path)));
			}
		}

		return lookupPaths;
	}

}
