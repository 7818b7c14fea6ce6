/*
 * Computes the type names a JavaScript or TypeScript file provides: its own file type, the types
 * exported through ES6 and CommonJS, and the Closure namespaces it declares. The content is
 * scanned and only its top-level entities are parsed, and all names go into a set, so a name found
 * by more than one source becomes a single type.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.ClosureJavaScriptDependencyExtractor;
import eu.galriro.check.framework.util.javascript.CommonJSDependencyUtils;
import eu.galriro.check.framework.util.javascript.ES6DependencyUtils;
import eu.galriro.check.framework.util.javascript.JavascriptDependencyUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

/**
 * A {@link TypeExtractorBase} which extracts Types for javascript/typescript files.
 */
public class JavascriptTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		// The content is scanned and parsed in the given language.
		List<IToken> tokens = ScannerUtils.getTokens(content, language);
		// Only top-level entities are parsed, and all three export lookups work on these.
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language).parseTopLevel(tokens);

		Set<String> extractedTypeNames = new HashSet<>();

		String fileTypePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(uniformPath);
		// This file type is the same key that JavascriptDependencyExtractor uses for the file's
		// own dependencies.
		extractedTypeNames.add(JavascriptDependencyUtils.createFileType(fileTypePrefix));

		extractedTypeNames.addAll(ES6DependencyUtils.extractExportedTypes(entities, uniformPath));
		extractedTypeNames.addAll(CommonJSDependencyUtils.extractExportedTypeNames(entities, uniformPath));
		extractedTypeNames.addAll(ClosureJavaScriptDependencyExtractor.getDeclaredNamespaces(entities));

		return new ArrayList<>(toTypes(extractedTypeNames));
	}
}
