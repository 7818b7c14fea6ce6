/*
 * Gathers ES6 module dependencies from a file's shallow entities, mapping each resolved type name
 * to where it is imported. META entities are treated as import statements and are dispatched by
 * subtype to a named, star, or default/object export handler. Every other entity is scanned for
 * dynamic import("path") calls. All name resolution goes through the JavaScript extractor given at
 * construction, and every handler adds into the same result map.
 */
package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;

public class ES6DependencyExtractor extends ContextAwareJavascriptDependencyExtractor {

	/**
	 * The tokens import, ( and ) form group 0, which becomes the match's location; the string
	 * literal alone forms group 1, the imported path.
	 */
	private static final TokenPattern DYNAMIC_IMPORT = new TokenPattern()
			.sequence(ETokenType.IMPORT, ETokenType.LPAREN).group(0)
			.sequence(ETokenType.STRING_LITERAL).group(1).sequence(ETokenType.RPAREN).group(0);

	public ES6DependencyExtractor(JavascriptDependencyExtractor extractorContext) {
		super(extractorContext);
	}

	@Override
	protected ListMap<String, ElementLocation> getDependenciesLocations(
			TokenElementInfo tokenElementInfo) {
		ListMap<String, ElementLocation> dmap = new ListMap<>();

		for (ShallowEntity entity : tokenElementInfo
				.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType() == EShallowEntityType.META) {
				extractDependenciesFromImportStatements(entity, tokenElementInfo, dmap);
			} else {
				extractDependenciesFromDynamicImportStatement(entity, tokenElementInfo, dmap);
			}
		}
		return dmap;
	}

	private void extractDependenciesFromDynamicImportStatement(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> dmap) {
		List<TokenPatternMatch> dynamicImports = DYNAMIC_IMPORT
				.findAll(entity.includedTokens());
		for (TokenPatternMatch dynamicImport : dynamicImports) {
			String importedPath = dynamicImport.groupString(1);
			extractorContext.resolveStarDependency(importedPath).forEach(typeName -> dmap
					.add(typeName, DependencyExtractorBase.createLocation(
							tokenElementInfo.getUniformPath(), dynamicImport.groupTokens(0))));
		}
	}

	private void extractDependenciesFromImportStatements(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> dmap) {
		switch (entity.getSubtype()) {
		case "import":
			addImportStatementDependency(entity, tokenElementInfo, dmap);
			break;
		case "star import":
			addStarImportStatementDependency(entity, tokenElementInfo, dmap);
			break;
		case "default export import":
		case "object export import":
			addObjectOrDefaultExportImportStatementDependency(entity, tokenElementInfo,
					dmap);
			break;
		// Any other META subtype adds no dependency.
		default:
			break;
		}
	}

	private void addImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> dmap) {
		// Skips the first two own start tokens, splits the rest at commas and keeps the text of
		// each segment's first token as an imported name.
		List<String> allImportedTypes = TokenStreamUtils
				.split(entity.ownStartTokens().subList(2,
						entity.ownStartTokens().size()), ETokenType.COMMA)
				.stream().map(tokens -> tokens.get(0).getText()).collect(Collectors.toList());
		// The text after the first :#from#: marker, up to any second one, is trimmed and taken as
		// the module path.
		String[] parts = entity.getName().split(":#from#:");
		// A name without the marker fails this assertion instead of indexing past the end of the
		// array.
		CCSMAssert.isFalse(parts.length < 2, "Expected import separator in entity name");
		String importString = parts[1].trim();
		// One location is computed once and shared by all names this statement imports.
		TextRegionLocation dependencyLocation = JavascriptDependencyExtractor
				.createDependencyLocation(tokenElementInfo, entity);
		extractorContext.resolveMemberDependencies(importString, allImportedTypes)
				.forEach(fullTypeName -> dmap.add(fullTypeName, dependencyLocation));
	}

	private void addStarImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> dmap) {
		// For a star import the entity name itself is passed as the module to resolve as a whole.
		extractorContext.resolveStarDependency(entity.getName())
				.forEach(typeName -> dmap.add(typeName, JavascriptDependencyExtractor
						.createDependencyLocation(tokenElementInfo, entity)));
	}

	private void addObjectOrDefaultExportImportStatementDependency(ShallowEntity entity,
			TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> dmap) {
		String suffix;
		// The subtype picks which member is resolved from the module: defaultExport or
		// objectExport.
		if (entity.getSubtype().equals("default export import")) {
			suffix = "defaultExport";
		} else {
			suffix = "objectExport";
		}
		extractorContext.resolveSingleDependency(entity.getName(), suffix)
				.forEach(typeName -> dmap.add(typeName, JavascriptDependencyExtractor
						.createDependencyLocation(tokenElementInfo, entity)));
	}

}
