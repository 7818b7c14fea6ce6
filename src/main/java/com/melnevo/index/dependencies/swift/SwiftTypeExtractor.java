package com.melnevo.index.dependencies.swift;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Extracts the types declared in Swift code: classes, structs, enums, protocols and actors, with the supertypes and
 * protocols named after the colon of their declaration. Nested types (also those declared in extensions) are named
 * with the enclosing type, e.g. {@code Outer.Inner}.
 */
public class SwiftTypeExtractor extends TypeExtractorBase {

	/** The keywords declaring types. */
	private static final Set<ETokenType> TYPE_KEYWORDS = Set.of(ETokenType.CLASS, ETokenType.STRUCT,
			ETokenType.ENUM, ETokenType.PROTOCOL);

	/** The contextual keyword declaring actors, which the scanner reports as an identifier. */
	private static final String ACTOR = "actor";

	/** An enclosing type and the brace depth of its body. */
	private record Scope(String name, int depth) {
	}

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.SWIFT, uniformPath).stream()
				.filter(token -> !token.getType().isComment()).toList();
		List<Type> types = new ArrayList<>();
		Deque<Scope> scopes = new ArrayDeque<>();
		String pendingScope = null;
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LBRACE) {
				depth++;
				if (pendingScope != null) {
					scopes.push(new Scope(pendingScope, depth));
					pendingScope = null;
				}
			} else if (type == ETokenType.RBRACE) {
				if (!scopes.isEmpty() && scopes.peek().depth() == depth) {
					scopes.pop();
				}
				depth--;
			} else if (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER
					&& (i == 0 || tokens.get(i - 1).getType() != ETokenType.DOT)) {
				boolean isTypeDeclaration = TYPE_KEYWORDS.contains(type)
						|| type == ETokenType.IDENTIFIER && ACTOR.equals(token.getText());
				if (isTypeDeclaration) {
					String name = qualify(scopes, tokens.get(i + 1).getText());
					types.add(new Type(name, extractSuperTypes(tokens, i + 2)));
					pendingScope = name;
				} else if (type == ETokenType.EXTENSION) {
					StringBuilder extended = new StringBuilder(tokens.get(i + 1).getText());
					for (int j = i + 2; j + 1 < tokens.size() && tokens.get(j).getType() == ETokenType.DOT
							&& tokens.get(j + 1).getType() == ETokenType.IDENTIFIER; j += 2) {
						extended.append('.').append(tokens.get(j + 1).getText());
					}
					pendingScope = qualify(scopes, extended.toString());
				}
			}
		}
		return types;
	}

	private static String qualify(Deque<Scope> scopes, String name) {
		return scopes.isEmpty() ? name : scopes.peek().name() + "." + name;
	}

	/** Returns the supertypes after the colon following the index, up to the body or a where clause. */
	private static List<String> extractSuperTypes(List<IToken> tokens, int index) {
		List<String> superTypes = new ArrayList<>();
		int i = index;
		int genericDepth = 0;
		for (; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LT) {
				genericDepth++;
			} else if (type == ETokenType.GT) {
				genericDepth--;
			} else if (genericDepth == 0 && type == ETokenType.COLON) {
				break;
			} else if (genericDepth == 0) {
				return superTypes;
			}
		}
		StringBuilder current = new StringBuilder();
		genericDepth = 0;
		for (i++; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LT) {
				genericDepth++;
			} else if (type == ETokenType.GT) {
				genericDepth--;
			} else if (genericDepth > 0) {
				continue;
			} else if (type == ETokenType.IDENTIFIER || type == ETokenType.DOT) {
				current.append(token.getText());
			} else {
				if (!current.isEmpty()) {
					superTypes.add(current.toString());
					current.setLength(0);
				}
				if (type != ETokenType.COMMA) {
					break;
				}
			}
		}
		return superTypes;
	}
}
