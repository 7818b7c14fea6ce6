package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {@link TypeExtractorBase} for Python. It expects that the files were initially indexed using a
 * {@link TokenElementIndex}. <br>
 * <br>
 * <b>Type computation.</b><br>
 * For each input token element we create a {@link Type} with the module name or the class name if it is a class.
 * <br>
 * The method {@link #getQualifiedName(String, String)} creates the qualified name of the type
 * by prefixing the name with the package hierarchy.
 */
public class PythonTypeExtractor extends TypeExtractorBase {

	protected TokenElementIndex contentIndex;

	/** Cache for saving already computed result */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	/** Python type extractor */
	public PythonTypeExtractor(TokenElementIndex contentIndex) {
		this.contentIndex = contentIndex;
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		// Types are named like the dependency extractor names importing types: "pkg.module.Class"
		// for classes and "pkg.module" for the module.
		List<String> typeNames = new ArrayList<String>();
		String packageName = getPackageForFolder(UniformPathUtils.getParentPath(uniformPath));
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			// An __init__.py yields only its package as a type. Outside any package it yields
			// none.
			return getTypesForInitPy(packageName);
		}

		String pythonModule = getQualifiedModuleName(packageName, uniformPath);
		List<ShallowEntity> entities = getClasses(content);
		for (ShallowEntity entity : entities) {
			typeNames.add(getQualifiedName(pythonModule, entity.getName()));
		}

		typeNames.add(pythonModule);
		return toTypes(typeNames);

	}

	/** Returns the module name including the packageName */
	public static String getQualifiedModuleName(String packageName, String uniformPath) {
		return getQualifiedName(packageName,
				UniformPathUtils.getElementName(FileSystemUtils.getFilenameWithoutExtension(uniformPath)));
	}

	/** Returns a Type for init.py */
	private static List<Type> getTypesForInitPy(String packageName) {
		if (StringUtils.isEmpty(packageName)) {
			return Collections.emptyList();
		}
		return toTypes(Collections.singletonList(packageName));
	}

	/** Returns the fully qualified path of the given pythonType */
	public static String getQualifiedName(String packageName, String name) {
		// A module outside any package keeps its bare name, so no leading dot appears.
		if (StringUtils.isEmpty(packageName)) {
			return name;
		}
		return packageName + "." + name;
	}

	/** Returns all the classes as shallow entities in the given file */
	private static List<ShallowEntity> getClasses(String content) throws SolmeRioException {
		List<ShallowEntity> entities = ShallowParserUtils.createParser(ELanguage.PYTHON)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.PYTHON));

		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE);
		// Only class types count. Other TYPE subtypes are removed because the dependency extractor
		// handles just classes separately.
		types.removeIf(type -> !type.getSubtype().equals("class"));
		return types;
	}

	/**
	 * Traverses to root folder and builds the python
	 * package name by checking for __init__.py files.
	 */
	private String getPackageForFolder(String uniformPath) throws StorageException {
		return getPackageForFolder(uniformPath, contentIndex, folderToPackageCache);
	}

	/**
	 * Traverses to root folder and builds the python
	 * package name by checking for __init__.py files.
	 */
	public static String getPackageForFolder(String uniformPath, TokenElementIndex contentIndex,
											 Map<String, String> folderToPackageCache)
			throws StorageException {
		if (StringUtils.isEmpty(uniformPath)) {
			return "";
		}
		// Only folders with an __init__.py are cached; others and root folders are recomputed on
		// every call.
		if (folderToPackageCache.containsKey(uniformPath)) {
			return folderToPackageCache.get(uniformPath);
		}
		String initPyPath = UniformPathUtils.concatenate(uniformPath, PythonDependencyExtractor.INIT_PY);
		// A folder counts as a package only when it holds an __init__.py. The chain stops at the
		// first folder without one, so "a/b/c" with __init__.py only in b and c gives "b.c".
		if (contentIndex.getTokenElement(initPyPath) != null) {
			String folderName = UniformPathUtils.getElementName(uniformPath);

			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// The recursion climbs toward the root and builds the dotted name from the outermost
			// package down.
			return getQualifiedName(getPackageForFolder(parentPath, contentIndex, folderToPackageCache), folderName);
		}
		return "";
	}


	/** {@inheritDoc} */
	@Override
	public List<String> getPathsToRecompute(String uniformPath, TokenElementIndex contentIndex)
			throws StorageException {
		// The file itself is always recomputed.
		List<String> pathsToRecompute = new ArrayList<String>(Collections.singleton(uniformPath));
		// Adding or removing an __init__.py changes the package name of the files in its folder
		// and its sub-folders, so those are recomputed too.
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			// The trailing slash keeps sibling folders with the same prefix out of the match, e.g.
			// "pkg2/" for "pkg".
			String parentPath = StringUtils.ensureEndsWith(UniformPathUtils.getParentPath(uniformPath), "/");
			List<String> childPaths = contentIndex.getUniformPathsStartingWith(parentPath);
			// files in sub-folders are kept as nested packages derive their name from this one
			childPaths = childPaths.stream()
					.filter(path -> !path.equals(uniformPath))
					.collect(Collectors.toList());

			pathsToRecompute.addAll(childPaths);
		}
		return pathsToRecompute;
	}
}
