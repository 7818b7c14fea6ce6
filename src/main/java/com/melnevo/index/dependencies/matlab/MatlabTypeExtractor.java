package com.melnevo.index.dependencies.matlab;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.resource.util.UniformPathUtils;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Extracts the type of a MATLAB file. A MATLAB file defines one function, script or class, named after the file and
 * qualified by the packages ({@code +pkg} folders) it lies in, e.g. {@code pkg.sub.foo} for
 * {@code +pkg/+sub/foo.m}. Files in a class folder ({@code @MyClass}) belong to the class. For a {@code classdef}, the
 * superclasses are extracted as well.
 */
public class MatlabTypeExtractor extends TypeExtractorBase {

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		return List.of(new Type(getTypeName(uniformPath),
				extractSuperClasses(ScannerUtils.getTokens(content, ELanguage.MATLAB, uniformPath))));
	}

	/** Returns the name of the type defined by the MATLAB file with the given path. */
	public static String getTypeName(String uniformPath) {
		String[] segments = UniformPathUtils.splitPath(UniformPathUtils.normalizeAllSeparators(uniformPath));
		String name = segments[segments.length - 1];
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		int folder = segments.length - 2;
		if (folder >= 0 && segments[folder].startsWith("@")) {
			name = segments[folder].substring(1);
			folder--;
		}
		List<String> packages = new ArrayList<>();
		for (; folder >= 0 && segments[folder].startsWith("+"); folder--) {
			packages.add(0, segments[folder].substring(1));
		}
		packages.add(name);
		return String.join(".", packages);
	}

	/** Returns the superclasses named in a {@code classdef} header ({@code classdef Name < A & B}). */
	private static List<String> extractSuperClasses(List<IToken> tokens) {
		List<String> superClasses = new ArrayList<>();
		int start = -1;
		for (int i = 0; i < tokens.size() && start < 0; i++) {
			if (tokens.get(i).getType() == ETokenType.CLASSDEF) {
				start = i;
			}
		}
		if (start < 0) {
			return superClasses;
		}
		boolean inSuperClasses = false;
		StringBuilder current = new StringBuilder();
		for (int i = start + 1; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.EOL || type == ETokenType.SEMICOLON) {
				break;
			}
			if (type == ETokenType.LT) {
				inSuperClasses = true;
			} else if (inSuperClasses && type == ETokenType.AND) {
				superClasses.add(current.toString());
				current.setLength(0);
			} else if (inSuperClasses && (type == ETokenType.IDENTIFIER || type == ETokenType.DOT)) {
				current.append(token.getText());
			}
		}
		if (!current.isEmpty()) {
			superClasses.add(current.toString());
		}
		return superClasses;
	}
}
