package com.melnevo.index.dependencies.cs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the types declared in C# code: classes, interfaces, structs, records, enums and delegates, named by their
 * fully qualified name (namespaces and enclosing types joined with dots), with the supertypes named in their
 * declaration. The parts of partial types declared in one file are merged.
 */
public class CsTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		List<ShallowEntity> entities = ShallowParserUtils.createParser(ELanguage.CS)
				.parseTopLevel(ScannerUtils.getTokens(content, ELanguage.CS, uniformPath));
		Map<String, Type> typesByName = new LinkedHashMap<>();
		for (TypeDeclaration declaration : collectTypeDeclarations(entities)) {
			Type type = new Type(declaration.name(), extractSuperTypes(declaration.entity().ownStartTokens()));
			typesByName.merge(declaration.name(), type, (first, second) -> first.merge(second, false));
		}
		return new ArrayList<>(typesByName.values());
	}

	/** A type declaration: the fully qualified name of the type and its entity. */
	/* package */ record TypeDeclaration(String name, ShallowEntity entity) {
	}

	/** Returns the type declarations at any nesting depth (a partial type may be declared several times). */
	/* package */ static List<TypeDeclaration> collectTypeDeclarations(List<ShallowEntity> entities) {
		List<TypeDeclaration> declarations = new ArrayList<>();
		collectTypeDeclarations(entities, "", declarations);
		return declarations;
	}

	private static void collectTypeDeclarations(List<ShallowEntity> entities, String prefix,
			List<TypeDeclaration> declarations) {
		String currentPrefix = prefix;
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.MODULE && entity.getName() != null) {
				String namespace = qualify(prefix, normalize(entity.getName()));
				if (entity.hasChildren()) {
					collectTypeDeclarations(entity.getChildren(), namespace, declarations);
				} else {
					// a file-scoped namespace applies to all following declarations
					currentPrefix = namespace;
				}
			} else if (entity.getType() == EShallowEntityType.TYPE && entity.getName() != null) {
				String name = qualify(currentPrefix, normalize(entity.getName()));
				declarations.add(new TypeDeclaration(name, entity));
				collectTypeDeclarations(entity.getChildren(), name, declarations);
			}
		}
	}

	/** Returns the namespaces declared in the file (fully qualified). */
	/* package */ static List<String> collectNamespaces(List<ShallowEntity> entities, String prefix) {
		List<String> namespaces = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.MODULE && entity.getName() != null) {
				String namespace = qualify(prefix, normalize(entity.getName()));
				namespaces.add(namespace);
				namespaces.addAll(collectNamespaces(entity.getChildren(), namespace));
			}
		}
		return namespaces;
	}

	private static String qualify(String prefix, String name) {
		return prefix.isEmpty() ? name : prefix + "." + name;
	}

	private static String normalize(String name) {
		return name.replaceAll("\\s+", "");
	}

	/**
	 * Returns the supertypes named after the colon of a type declaration header (without generic arguments), up to
	 * the body or the generic constraints.
	 */
	private static List<String> extractSuperTypes(List<IToken> headerTokens) {
		List<String> superTypes = new ArrayList<>();
		int depth = 0;
		boolean inSuperTypes = false;
		StringBuilder current = new StringBuilder();
		for (IToken token : headerTokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LT || type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.GT || type == ETokenType.RPAREN) {
				depth--;
			} else if (depth > 0) {
				continue;
			} else if (type == ETokenType.COLON && !inSuperTypes) {
				inSuperTypes = true;
			} else if (inSuperTypes && (type == ETokenType.COMMA || type == ETokenType.LBRACE
					|| type == ETokenType.WHERE || type == ETokenType.SEMICOLON)) {
				if (!current.isEmpty()) {
					superTypes.add(current.toString());
					current.setLength(0);
				}
				if (type != ETokenType.COMMA) {
					break;
				}
			} else if (inSuperTypes && (type.isIdentifier() || type == ETokenType.DOT)) {
				current.append(token.getText());
			}
		}
		if (!current.isEmpty()) {
			superTypes.add(current.toString());
		}
		return superTypes;
	}
}
