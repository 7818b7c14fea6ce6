package org.solmerio.engine.index.dependencies.cpp;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/**
 * Extracts types from C/C++ code.
 * 
 * For a header file, this extractor registers all path suffixes of the file as header types.
 * 
 * For every file, this extractor registers all non-static methods defined in it.
 */
public class CppTypeExtractor extends TypeExtractorBase {

	/** Prefix for method types */
	/* package */ static final String METHOD_TYPE_PREFIX = "cpp-method:";

	/** Prefix for header include types */
	/* package */ static final String HEADER_TYPE_PREFIX = "cpp-header:";

	

	/** Header file extensions */
	private static final Set<String> HEADER_FILE_EXTENSIONS = new HashSet<>(
			Arrays.asList("h", "hh", "hpp", "hxx"));

	/** Whether header paths are kept case sensitive instead of being normalized. */
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Whether methods are also taken from code that the normal analysis excludes (by text filters or the
	 * preprocessor), i.e. from the whole content instead of the analyzed entities in the {@link #contentIndex}.
	 */
	private boolean findCppDependenciesInExcludedCode = false;

	/** The index of the analyzed token elements. */
	private final TokenElementIndex contentIndex;

	/** Constructor. */
	public CppTypeExtractor(TokenElementIndex contentIndex) {
		this.contentIndex = contentIndex;
	}

	/** Extracts the types from the given file content. */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		List<String> typeNames = new ArrayList<>();
		// Header files register every path suffix as a type, so includes naming only trailing path
		// parts can resolve.
		if (CppTypeExtractor.isHeaderFile(uniformPath)) {
			List<String> paths = getAllPathSuffixes(uniformPath);
			for (String path : paths) {
				addTypeFromHeaderFile(typeNames, path);
			}
		}
		// Methods are registered for every file, headers included.
		extractMethodImplementations(getEntities(uniformPath, content), typeNames);
		return toTypes(typeNames);
	}

	/**
	 * Adds the given header path as type, normalized unless case sensitive header resolution is enabled.
	 */
	private void addTypeFromHeaderFile(List<String> typeNames, String path) {
		String headerPath = path;
		// Defaults to lowercase. It must agree with performCaseSensitiveHeaderResolution in the
		// dependency extractor's settings, or header lookups fail.
		if (!performCaseSensitiveHeaderResolution) {
			headerPath = CppDependencyUtils.normalizeHeaderPath(path);
		}
		typeNames.add(HEADER_TYPE_PREFIX + headerPath);
	}

	/**
	 * Returns the shallow entities of the analyzed code of the element, or, if excluded code is searched as well or
	 * the element was not analyzed, those parsed from the whole content.
	 */
	private List<ShallowEntity> getEntities(String uniformPath, String content) throws SolmeRioException {
		if (!findCppDependenciesInExcludedCode) {
			TokenElementInfo element = contentIndex.getTokenElement(uniformPath);
			if (element != null && element.getShallowEntitiesWithoutPreprocessorTokens() != null) {
				return element.getShallowEntitiesWithoutPreprocessorTokens();
			}
		}
		return ShallowParserUtils.createParser(ELanguage.CPP)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.CPP));
	}

	/** @see #findCppDependenciesInExcludedCode */
	public void setFindCppDependenciesInExcludedCode(boolean value) {
		findCppDependenciesInExcludedCode = value;
	}

	/** @see #performCaseSensitiveHeaderResolution */
	public void setPerformCaseSensitiveHeaderResolution(boolean value) {
		performCaseSensitiveHeaderResolution = value;
	}

	/* Rules for finding methods in code */

	/**
	 * Adds all method types we can find in the given entities to the list of types.
	 */
	private static void extractMethodImplementations(List<ShallowEntity> entities, List<String> result) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			// Only definitions become types; declarations are recorded as dependencies on them.
			if (entity.getSubtype().contains("declaration")) {
				continue;
			}

			// Static methods are never registered.
			if (CppDependencyUtils.isStaticMethod(entity)) {
				continue;
			}

			String name = CppDependencyUtils.getMethodName(entity);
			if (name != null) {
				result.add(METHOD_TYPE_PREFIX + name);
			}
		}
	}

	/** Returns whether this file is a header file */
	private static boolean isHeaderFile(String uniformPath) {
		// The path is lowercased, so "A.H" also counts as a header.
		return HEADER_FILE_EXTENSIONS.contains(UniformPathUtils.getExtension(uniformPath.toLowerCase()));
	}

}
