/*
 * Builds, for one token element, a map from each resolved type name it depends on to the source
 * locations of that dependency. Shallow entities of type META are dispatched on their subtype to
 * handlers for static import and re-export forms. All other entities are scanned for import("...")
 * calls. Turning a module string into type names is left to the shared extractor context, and this
 * class supplies only the module string, the imported names or export kind, and the location. A
 * ListMap holds the results, so one type name can collect several locations.
 */
package com.melnevo.index.dependencies.javascript;

import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;

import org.solmerio.engine.index.dependencies.javascript.ContextAwareJavascriptDependencyExtractor;

import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts dependencies from ES6 code
 */
public class ES6DependencyExtractor extends ContextAwareJavascriptDependencyExtractor {

	/**
	 * Group 1 holds only the string literal, while group 0 holds the import( and ) tokens used for
	 * the location; a call whose argument is not a single string literal, such as import(x), does
	 * not match.
	 */
	private static final TokenPattern DYNAMIC_IMPORT = new TokenPattern()
			.sequence(ETokenType.IMPORT, ETokenType.LPAREN).group(0)
			.sequence(ETokenType.STRING_LITERAL).group(1)
			.sequence(ETokenType.RPAREN).group(0);

	public ES6DependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		super(extractorContext);
	}

	@Override
	public ListMap<String, ElementLocation> getDependenciesLocations(TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> locations = new ListMap<>();
		// The if/else means META entities are never scanned for dynamic imports, and other
		// entities never go through the subtype switch.
		for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType() == EShallowEntityType.META) {
				extractDependenciesFromImportStatements(entity, tokenElementInfo, locations);
			} else {
				extractDependenciesFromDynamicImportStatement(entity, tokenElementInfo, locations);
			}
		}
		return locations;
	}

	private void extractDependenciesFromDynamicImportStatement(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// Every match in the entity's tokens is handled, so an entity with two import("...") calls
		// adds dependencies for both modules.
		List<TokenPatternMatch> dynamicImports = DYNAMIC_IMPORT.findAll(entity.includedTokens());
		for (TokenPatternMatch dynamicImport : dynamicImports) {
			String importedPath = dynamicImport.groupString(1);
			// A dynamic import is resolved like a star import, and each resolved type gets the
			// span of the import( and ) tokens.
			extractorContext.resolveStarDependency(importedPath).forEach(typeName -> locations.add(typeName,
					DependencyExtractorBase.createLocation(tokenElementInfo.getUniformPath(), dynamicImport.groupTokens(0))));
		}
	}

	private void extractDependenciesFromImportStatements(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// Subtypes not listed here add no dependencies.
		switch (entity.getSubtype()) {
		case "import":
			addImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "star import":
			addStarImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		// Both subtypes share one handler, which chooses its suffix from the subtype.
		case "default export import":
		case "object export import":
			addObjectOrDefaultExportImportStatementDependency(entity, tokenElementInfo, locations);
			break;
		case "re-export":
			addReExportDependency(entity, tokenElementInfo, locations);
			break;
		default:
			break;
		}
	}

	private void addImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// check if importName... imports at least something.
		if (entity.ownStartTokens().size() < 2) {
			return;
		}

		List<IToken> startTokens = entity.ownStartTokens();

		// Skip the tokens up to and including the first opening brace; without a
		// brace, start at the first token.
		int firstImportedNameIndex = TokenStreamUtils.firstTokenOfTypeSequence(startTokens, 0,
				new ETokenType[] { ETokenType.LBRACE }) + 1;

		// Segments are split at commas up to the closing brace, and empty segments, such as the
		// one after a trailing comma, are dropped; `{ A, type B, C as D }` gives segments [A],
		// [type B], [C as D] and the names A, B, C.
		List<String> allImportedTypes = TokenStreamUtils
				.splitUntilToken(ETokenType.RBRACE,
						startTokens.subList(firstImportedNameIndex, startTokens.size()), ETokenType.COMMA)
				.stream().filter(tokens -> !tokens.isEmpty()).map(ES6DependencyExtractor::getImportedName)
				.collect(Collectors.toList());

		// The module string is the text after the first ":#from#:" separator in the entity name,
		// and a name without the separator fails the assertion.
		String[] nameComponents = Objects.requireNonNull(entity.getName()).split(":#from#:");
		CCSMAssert.isFalse(nameComponents.length < 2, "Expected import separator in entity name");

		String importString = nameComponents[1].trim();
		// One location spanning the whole entity is shared by every imported name.
		TextRegionLocation dependencyLocation = JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo,
				entity);

		extractorContext.resolveMemberDependencies(importString, allImportedTypes)
				.forEach(fullTypeName -> locations.add(fullTypeName, dependencyLocation));
	}

	private static String getImportedName(List<IToken> segment) {
		// If the segment starts with `type <name>` (TS syntax), return `<name>` without
		// the `type` keyword.
		if (segment.size() > 1 && segment.get(0).getType() == ETokenType.TYPE
				&& segment.get(1).getType() == ETokenType.IDENTIFIER) {
			return segment.get(1).getText();
		}
		// In every other case the first token is used, so an aliased `C as D` records the exported
		// name C, not the local alias D.
		return segment.get(0).getText();
	}

	private void addStarImportStatementDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// The entity name is passed whole, without the separator split used for plain imports, and
		// every type the context resolves for it gets the entity's location.
		extractorContext.resolveStarDependency(entity.getName())
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));
	}

	private void addReExportDependency(ShallowEntity entity, TokenElementInfo tokenElementInfo,
			ListMap<String, ElementLocation> locations) {
		// A re-export is treated exactly like a star import: every type resolved from the entity
		// name becomes a dependency at the entity's location.
		extractorContext.resolveStarDependency(entity.getName())
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));
	}

	private void addObjectOrDefaultExportImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		String suffix;
		// Only the two export-import subtypes reach here, so "default export import" selects
		// "defaultExport" and "object export import" falls to "objectExport".
		if (entity.getSubtype().equals("default export import")) {
			suffix = "defaultExport";
		} else {
			suffix = "objectExport";
		}
		// The entity name and suffix are passed to the context, which decides which type names
		// they resolve to.
		extractorContext.resolveSingleDependency(entity.getName(), suffix)
				.forEach(typeName -> locations.add(typeName,
						JavascriptDependencyExtractor.createDependencyLocation(tokenElementInfo, entity)));

	}

}
