package com.melnevo.index.dependencies.dart;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.dependencies.FakeTypeExtractor;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts the dependencies of Dart files from their {@code import}, {@code export} and {@code part} directives. The
 * files of a Dart project are types named after their path (see {@link FakeTypeExtractor}), so a directive is a
 * dependency on the type of the referenced file: relative URIs are resolved against the importing file and
 * {@code package:} URIs against the {@code lib} folder of the package (see {@link DartPackagePathsIndex}). URIs of
 * other packages and the SDK are third-party dependencies.
 */
public class DartDependencyExtractor extends DependencyExtractorBase {

	/** The prefix of URIs of packages. */
	private static final String PACKAGE_PREFIX = "package:";

	/** The directive for the parts of a library, which the scanner reports as an identifier. */
	private static final String PART = "part";

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (!isDirective(tokens.get(i)) || tokens.get(i + 1).getType() != ETokenType.STRING_LITERAL) {
				continue;
			}
			String uri = tokens.get(i + 1).getNormalizedText(true);
			Optional<String> dependency = resolve(uri);
			if (dependency.isPresent()) {
				dependencies.add(dependency.get(), createLocation(uniformPath, tokens.get(i), tokens.get(i + 1)));
			}
		}
		return List.of(new TypeDependencies(toTypeName(uniformPath), dependencies));
	}

	private static boolean isDirective(IToken token) {
		return token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.EXPORT
				|| token.getType() == ETokenType.IDENTIFIER && PART.equals(token.getText());
	}

	/** Resolves the URI of a directive to the type it depends on. */
	private Optional<String> resolve(String uri) throws StorageException {
		String path = null;
		if (uri.startsWith(PACKAGE_PREFIX)) {
			String packagePath = uri.substring(PACKAGE_PREFIX.length());
			int slash = packagePath.indexOf('/');
			if (slash > 0) {
				Optional<String> libFolder = dependencyExtractionIndexes.dartPackagePathsIndex
						.getUniformPathForPackageName(packagePath.substring(0, slash));
				if (libFolder.isPresent()) {
					path = UniformPathUtils.cleanPath(
							UniformPathUtils.concatenate(libFolder.get(), packagePath.substring(slash + 1)));
				}
			}
		} else if (!uri.contains(":")) {
			path = UniformPathUtils.resolveRelativePath(uniformPath, uri);
		}
		if (path != null) {
			String typeName = toTypeName(path);
			if (typeLookupEnvironment.isKnownType(typeName)) {
				return Optional.of(typeName);
			}
		}
		if (settings.includeThirdPartyDependencies) {
			return Optional.of(uri);
		}
		return Optional.empty();
	}

	/** Returns the name of the type of the Dart file with the given path. */
	private static String toTypeName(String path) {
		return new FakeTypeExtractor().extractTypes(path, "", ELanguage.DART).get(0).getName();
	}
}
