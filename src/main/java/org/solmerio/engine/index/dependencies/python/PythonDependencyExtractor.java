package org.solmerio.engine.index.dependencies.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.PythonLanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies from Python source code.
 */
public class PythonDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Init.py file name */
	public static final String INIT_PY = "__init__.py";

	/**
	 * Keeps track of all root package for already computed folders.
	 */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo)
			throws SolmeRioException {
		List<TypeDependencies> typeDependencies = new ArrayList<>();
		// A top-level __init__.py has no enclosing folder to name a package, so no dependencies
		// are reported for it.
		if (INIT_PY.equals(uniformPath)) {
			LOGGER.error("Found a top-level " + INIT_PY + ". Please re-configure your project such " +
					"that the containing folder is below the root folder of the Melnevo project");
			return typeDependencies;
		}
		List<ShallowEntity> topLevelEntities = new ArrayList<>();
		try {
			String packageName = PythonTypeExtractor
					.getPackageForFolder(UniformPathUtils.getParentPath(uniformPath), contentIndex,
							folderToPackageCache);
			String moduleName;
			// An __init__.py stands for its package itself, so its module name is the package name
			// and not "pkg.__init__".
			if (isInitPy(uniformPath)) {
				moduleName = packageName;
			} else {
				moduleName = PythonTypeExtractor.getQualifiedModuleName(packageName, uniformPath);
			}

			// Each class becomes its own importing type named "module.Class". All other top-level
			// entities are gathered under the module name.
			for (ShallowEntity shallowEntity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
				if (PythonLanguageFeatureParser.isClass(shallowEntity)) {
					extractDependenciesForClass(typeDependencies, packageName, moduleName, shallowEntity);
				} else {
					topLevelEntities.add(shallowEntity);
				}
			}
			extractDependenciesForTopLevelEntities(typeDependencies, topLevelEntities, packageName, moduleName);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return typeDependencies;
	}

	private void extractDependenciesForClass(List<TypeDependencies> typeDependencies, String packageName,
											 String moduleName, ShallowEntity shallowEntity) {
		Pair<String, ListMap<String, ElementLocation>> classDependencies = extractDependenciesFromType(packageName,
				PythonTypeExtractor.getQualifiedName(moduleName, shallowEntity.getName()),
				shallowEntity.getChildren(), settings.includeThirdPartyDependencies);
		typeDependencies.add(new TypeDependencies(classDependencies.getFirst(), classDependencies.getSecond()));
	}

	private void extractDependenciesForTopLevelEntities(List<TypeDependencies> typeDependencies,
														List<ShallowEntity> topLevelEntities,
														String packageName, String moduleName) {
		// Modules made only of classes report no module-level type.
		if (!topLevelEntities.isEmpty()) {
			Pair<String, ListMap<String, ElementLocation>> topLevelDependencies = extractDependenciesFromType(
					packageName, moduleName, topLevelEntities, settings.includeThirdPartyDependencies);
			typeDependencies
					.add(new TypeDependencies(topLevelDependencies.getFirst(), topLevelDependencies.getSecond()));
		}
	}

	/**
	 * Extracts all the unique module imports along with their locations for the provided token elements.
	 *
	 * @param packageName                  The full package hierarchy name for accessing subpackages and modules for dot notation imports.
	 * @param importingType                The type in which the imports are occurring.
	 * @param content                      Collection of token elements which needs to be checked for imports.
	 * @param includeThirdPartyDependencies If set to true third party imports will not be ignored
	 * @return Pair which contains a (importingType - (importedType - location))
	 */
	private Pair<String, ListMap<String, ElementLocation>> extractDependenciesFromType(
			String packageName, String importingType, List<ShallowEntity> content,
			boolean includeThirdPartyDependencies) {
		// The location of an import can be the whole statement for example from x.x1 import a1 or
		// just x.x1.
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		extractAllImports(packageName, content, imports);

		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		reformatAndFilterImports(includeThirdPartyDependencies, imports, dependencies);
		return new Pair<>(importingType, dependencies);
	}

	/**
	 * Extract all imports and updates the provided map with it
	 * */
	private void extractAllImports(String packageName, List<ShallowEntity> content,
			Map<String, List<IToken>> imports) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.getAllEntities(content)) {
			if (shallowEntity.getType() == EShallowEntityType.META
					&& (shallowEntity.getSubtype().equals("import") || shallowEntity.getSubtype()
					.equals("from"))) {
				// Later statements importing the same type replace the earlier token lists. The
				// LinkedHashMap keeps the order of first appearance.
				imports.putAll(handleImport(packageName, shallowEntity));
			}
		}
	}

	/**
	 * Resolves the imported types and drops those that could not be resolved
	 * */
	private void reformatAndFilterImports(boolean includeThirdPartyDependencies, Map<String, List<IToken>> imports,
										  ListMap<String, ElementLocation> dependencies) {
		for (Map.Entry<String, List<IToken>> singleImport : imports.entrySet()) {
			String resolvedType = resolveImportedType(singleImport.getKey(), includeThirdPartyDependencies);
			// Imports that cannot be resolved, or that are third-party when those are excluded,
			// get no dependency entry.
			if (resolvedType != null) {
				dependencies.add(resolvedType, createLocation(uniformPath, singleImport.getValue()));
			}
		}
	}

	/** Splits the import in case of multiple imports. */
	private Map<String, List<IToken>> handleImport(String packageName, ShallowEntity importEntity) {
		List<IToken> importTokens = importEntity.ownStartTokens();

		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		// Without a comma the whole statement is one import, and its tokens also serve as the
		// location.
		if (TokenStreamUtils.contains(importTokens, ETokenType.COMMA)) {
			List<IToken> pathTokens = new ArrayList<>();

			// For "from p import a, b" the tokens up to and including "import" are shared, so each
			// part becomes "from p import a" and "from p import b". A plain "import a, b" splits
			// directly.
			if (TokenStreamUtils.contains(importTokens, ETokenType.FROM)) {
				int splitPosition = TokenStreamUtils.firstTokenOfType(
						importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			}

			List<List<IToken>> importsSplit = TokenStreamUtils.split(importTokens, ETokenType.COMMA);
			for (List<IToken> tokenList : importsSplit) {
				List<IToken> tokens = Stream.concat(pathTokens.stream(), tokenList.stream()).collect(Collectors.toList());
				// Duplicate type names within one statement keep the tokens of the last
				// occurrence, because the map is keyed by type.
				imports.put(
						extractImportType(packageName, tokens),
						tokens);
			}
		} else {
			imports.put(extractImportType(packageName, importTokens), importTokens);
		}

		return imports;
	}

	/**
	 * Iterates over a list of tokens and identifies the fully qualified type path.
	 * <p>
	 * The path is extracted by applying rules to find out what the tokens mean.
	 * Leading dots are resolved relative to the current package.
	 */
	private static String extractImportType(String packageName, List<IToken> importTokens) {
		// Set once an import or from keyword is seen; identifiers and dots are only kept after it,
		// so leading tokens never reach the result.
		boolean previousMetaToken = false;
		StringBuilder importBuilder = new StringBuilder();
		for (IToken token : importTokens) {
			// A leading dot makes the import relative: the current package is prepended, e.g.
			// package "a.b" and ".x" give "a.b.x". With no package the dot is dropped.
			if (importBuilder.length() == 0 && token.getType() == ETokenType.DOT) {
				if (!StringUtils.isEmpty(packageName)) {
					importBuilder.append(packageName);
					importBuilder.append(token.getText());
				}
			} else if (token.getType() == ETokenType.DOT && importBuilder.charAt(importBuilder.length() - 1) == '.') {
				int previousDotIndex = importBuilder.lastIndexOf(".", importBuilder.length() - 2);
				if (previousDotIndex != -1) {
					importBuilder.delete(previousDotIndex + 1, importBuilder.length());
				}
			} else if (token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.FROM) {
				// The second keyword of "from p import n" inserts the separator, so the path "p"
				// and the name "n" join as "p.n". A relative "from . import n" already ends with a
				// dot and gets none added.
				if (previousMetaToken && !importBuilder.toString().isEmpty()
						&& importBuilder.charAt(importBuilder.length() - 1) != '.') {
					importBuilder.append('.');
				}
				previousMetaToken = true;
			} else if (token.getType() == ETokenType.AS) {
				break;
			} else {
				appendTokenIfValid(previousMetaToken, importBuilder, token);
			}
		}
		return importBuilder.toString();
	}

	private static void appendTokenIfValid(boolean previousMetaToken, StringBuilder importBuilder, IToken token) {
		if (previousMetaToken
				&& (token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT)) {
			importBuilder.append(token.getText());
		}
	}

	/** Whether given path is a init.py file */
	public static boolean isInitPy(String uniformPath) {
		// Matches only the exact file name, in any folder.
		return UniformPathUtils.getElementName(uniformPath).equals(INIT_PY);
	}
}
