package com.melnevo.index.dependencies.python;

import org.solmerio.engine.index.dependencies.python.PythonDependencyExtractor;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;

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

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * {@link TypeExtractor} for Python files. Handles top-level declared classes
 * and top-level modules.
 */
public class PythonTypeExtractor extends TypeExtractorBase {

	/** Index of all elements in analyzed content root(s). */
	private final TokenElementIndex contentIndex;

	/**
	 * Optional index of declared packages, mapping their root uniform paths to
	 * package names.
	 */
	private final @Nullable PythonPackagePathsIndex packagePathsIndex;

	/**
	 * Maps an analyzed folder to its package name (used both for module name
	 * computations as well as import path computations). Starts out empty and
	 * gradually fills up. If a mapping is found ONCE, it will be cached forever.
	 */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	/**
	 * Declared packages, key is the root uniform path, value is the package
	 * name. Lazily initialized on first access.
	 */
	private @Nullable Map<String, String> declaredPackageRootsToName;

	/** Creates a new {@link PythonTypeExtractor} without package paths index. */
	public PythonTypeExtractor(TokenElementIndex contentIndex) {
		// Delegates with no package paths index, so only folders with __init__.py files and the
		// folder hierarchy decide package names.
		this(contentIndex, null);
	}

	/** Creates a new {@link PythonTypeExtractor}. */
	public PythonTypeExtractor(TokenElementIndex contentIndex,
			@Nullable PythonPackagePathsIndex packagePathsIndex) {
		this.contentIndex = contentIndex;
		this.packagePathsIndex = packagePathsIndex;
	}

	/** {@inheritDoc} */
	@Override
	public List<Type> extractTypes(String uniformPath, String content,
			ELanguage language) throws SolmeRioException {
		// The package is derived from the containing folder. A file directly in the content root
		// has an empty parent path and therefore an empty package.
		String packageName = getPackageForFolder(UniformPathUtils.getParentPath(uniformPath));

		// An __init__.py file defines its package itself rather than a module, so it yields only
		// the package type and no class types.
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			return getTypesForInitPy(packageName);
		}

		// For example, package "a.b" and path "src/a/b/mod.py" give the module name "a.b.mod".
		String pythonModule = getQualifiedModuleName(packageName, uniformPath);

		List<String> typeNames = new ArrayList<>();
		for (ShallowEntity entity : getClasses(uniformPath, content, language)) {
			typeNames.add(getQualifiedName(pythonModule, entity.getName()));
		}
		// The module itself is added after its classes, so a file without classes still yields
		// exactly one type.
		typeNames.add(pythonModule);

		return toTypes(typeNames);
	}

	/**
	 * Returns the fully qualified name for the Python module defined by the
	 * given declared package and uniform path.
	 */
	public static String getQualifiedModuleName(String packageName, String uniformPath) {
		return getQualifiedName(packageName,
				UniformPathUtils.getElementName(FileSystemUtils.getFilenameWithoutExtension(uniformPath)));
	}

	/** Returns the types for an __init__.py file. */
	private static List<Type> getTypesForInitPy(String packageName) {
		// An __init__.py directly in the content root has no package name, so it yields no type at
		// all.
		if (StringUtils.isEmpty(packageName)) {
			// we cannot create a type for an empty package name
			return Collections.emptyList();
		}
		return toTypes(Collections.singletonList(packageName));
	}

	/**
	 * Returns the qualified name for the given name in the given declared
	 * package.
	 */
	public static String getQualifiedName(String packageName, String name) {
		// Without a package the name stays unqualified. For example, ("", "x") gives "x" and ("a",
		// "x") gives "a.x".
		if (StringUtils.isEmpty(packageName)) {
			return name;
		}
		return packageName + '.' + name;
	}

	/** Returns all classes in the given file. */
	private static List<ShallowEntity> getClasses(String uniformPath, String content, ELanguage language)
			throws SolmeRioException {
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath));

		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE);
		// Only top-level TYPE entities whose subtype is "class" count, so nested classes and other
		// type subtypes are ignored.
		return CollectionUtils.filter(types, type -> type.getSubtype().equals("class"));
	}

	/**
	 * Returns the package for the given folder. For an empty path, the empty
	 * string is returned.
	 */
	public String getPackageForFolder(String uniformPath) throws StorageException {
		// The declared package roots are loaded on the first call and then reused for the lifetime
		// of this extractor.
		return getPackageForFolder(uniformPath, contentIndex, folderToPackageCache, getDeclaredPackageRootsToName());
	}

	/**
	 * Returns the package for the given folder. For an empty path, the empty
	 * string is returned.
	 */
	public static String getPackageForFolder(String uniformPath, TokenElementIndex contentIndex,
			Map<String, String> folderToPackageCache, Map<String, String> declaredPackageRootsToName)
			throws StorageException {
		return getPackageForFolder(uniformPath, contentIndex, folderToPackageCache, declaredPackageRootsToName, false);
	}

	/**
	 * Returns the declared package for the given folder. If the {@code
	 * requireInitPy} flag is set and no {@code __init__.py} is found for the
	 * folder, the empty string is returned. Note that if a declared package
	 * root is found for the folder, requireInitPy is ignored.
	 */
	private static String getPackageForFolder(String uniformPath, TokenElementIndex contentIndex,
			Map<String, String> folderToPackageCache, Map<String, String> declaredPackageRootsToName,
			boolean requireInitPy) throws StorageException {
		if (StringUtils.isEmpty(uniformPath)) {
			// An empty path means we're at the root of the content root and
			// thus there can be no package for only this folder
			return "";
		}

		// Cached entries are never invalidated, so a later change to __init__.py files or declared
		// roots is not seen by this instance.
		if (folderToPackageCache.containsKey(uniformPath)
				&& (!requireInitPy || hasInitPy(uniformPath, contentIndex))) {
			return folderToPackageCache.get(uniformPath);
		}

		// root uniform paths of declared packages
		String declaredPackageName = declaredPackageRootsToName.get(uniformPath);
		// A declared package root takes precedence over the __init__.py check and ends the walk
		// upward, so its parents never add a prefix.
		if (declaredPackageName != null) {
			folderToPackageCache.put(uniformPath, declaredPackageName);
			return declaredPackageName;
		}

		boolean hasInitPy = hasInitPy(uniformPath, contentIndex);

		String packageName;
		// Only when called from a child folder that has an __init__.py: a parent without one ends
		// the qualified name here. This result is not cached, because the same folder may resolve
		// differently when it is queried directly.
		if (!hasInitPy && requireInitPy) {
			packageName = "";
		} else {
			String folderName = UniformPathUtils.getElementName(uniformPath);
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// The recursion passes this folder's hasInitPy as the parent's requireInitPy. For
			// example, in "x/a/b" where only a and b have __init__.py files, b resolves to "a.b"
			// and x contributes nothing.
			packageName = getQualifiedName(getPackageForFolder(parentPath, contentIndex, folderToPackageCache,
					declaredPackageRootsToName, hasInitPy), folderName);
			// Only the resolved branch is cached. Note that a folder queried directly without an
			// __init__.py still gets its own folder name as part of the package.
			folderToPackageCache.put(uniformPath, packageName);
		}
		return packageName;
	}

	/** Returns all declared package roots defined in package paths resources. */
	private Map<String, String> getDeclaredPackageRootsToName() throws StorageException {
		if (declaredPackageRootsToName == null) {
			if (packagePathsIndex == null) {
				// An immutable empty map keeps the lookups uniform when no package paths index
				// exists.
				declaredPackageRootsToName = Map.of();
			} else {
				declaredPackageRootsToName = packagePathsIndex.getPackageNamesByRootUniformPath();
			}
		}
		return declaredPackageRootsToName;
	}

	/**
	 * Returns whether the given folder contains an __init__.py file (checks if
	 * a token element exists for it in the index).
	 */
	private static boolean hasInitPy(String folderUniformPath, TokenElementIndex contentIndex) throws StorageException {
		return contentIndex.getTokenElement(
				UniformPathUtils.concatenate(folderUniformPath, "__init__.py")) != null;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getPathsToRecompute(String uniformPath, TokenElementIndex contentIndex) throws StorageException {
		// The changed file itself is always recomputed first. The list stays mutable so that
		// the files below its folder can be appended.
		List<String> pathsToRecompute = new ArrayList<>(Collections.singleton(uniformPath));
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			// if an __init__.py file gets changed, this can affect the modules
			// in the folder and its sub-folders (their qualified names will
			// change), thus we need to additionally recompute the dependencies
			// of those

			String parentPath = StringUtils.ensureEndsWith(UniformPathUtils.getParentPath(uniformPath), "/");
			List<String> childPaths = contentIndex.getUniformPathsStartingWith(parentPath);
			childPaths = childPaths.stream().filter(path -> !path.equals(uniformPath)).toList();
			pathsToRecompute.addAll(childPaths);
		}
		return pathsToRecompute;
	}
}
