package com.melnevo.index.dependencies.swift;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Extracts the types declared in Objective-C code: the classes declared with {@code @interface} (with their
 * superclass and adopted protocols) and the protocols declared with {@code @protocol} (with the protocols they
 * extend). Categories, class extensions and forward declarations declare no types.
 */
public class ObjectiveCTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		List<IToken> tokens = ScannerUtils.getTokens(content, language, uniformPath).stream()
				.filter(token -> !token.getType().isComment()).toList();
		Map<String, Type> types = new LinkedHashMap<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.INTERFACE && type != ETokenType.PROTOCOL
					|| tokens.get(i + 1).getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			String name = tokens.get(i + 1).getText();
			int next = i + 2;
			if (next < tokens.size() && (tokens.get(next).getType() == ETokenType.LPAREN
					|| tokens.get(next).getType() == ETokenType.SEMICOLON
					|| tokens.get(next).getType() == ETokenType.COMMA)) {
				continue;
			}
			types.putIfAbsent(name, new Type(name, extractSuperTypes(tokens, next)));
		}
		return new ArrayList<>(types.values());
	}

	/** Returns the superclass (after a colon) and the protocols (in angle brackets) after the index. */
	private static List<String> extractSuperTypes(List<IToken> tokens, int index) {
		List<String> superTypes = new ArrayList<>();
		int i = index;
		if (i + 1 < tokens.size() && tokens.get(i).getType() == ETokenType.COLON
				&& tokens.get(i + 1).getType() == ETokenType.IDENTIFIER) {
			superTypes.add(tokens.get(i + 1).getText());
			i += 2;
		}
		if (i < tokens.size() && tokens.get(i).getType() == ETokenType.LT) {
			for (i++; i < tokens.size() && tokens.get(i).getType() != ETokenType.GT; i++) {
				if (tokens.get(i).getType() == ETokenType.IDENTIFIER) {
					superTypes.add(tokens.get(i).getText());
				}
			}
		}
		return superTypes;
	}
}
