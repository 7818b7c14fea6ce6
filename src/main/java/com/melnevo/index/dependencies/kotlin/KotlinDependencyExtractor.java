package com.melnevo.index.dependencies.kotlin;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.java.JvmDependencyExtractorBase;
import org.solmerio.engine.resource.util.UniformPathUtils;

import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Extracts Kotlin dependencies from tokens, like for Java: imports (including star imports) and the names used in the
 * file are resolved against the known types, and everything is reported under the type named after the file in its
 * package. Statements need no terminator in Kotlin, so a change of line ends the pending statement; {@code as}
 * (an import alias) ends an import.
 */
public class KotlinDependencyExtractor extends JvmDependencyExtractorBase {

	/** The soft keyword starting an import directive, which the scanner reports as an identifier. */
	private static final String IMPORT = "import";

	/** Line number of the previously processed token. */
	private int currentLine;

	/** Constructor. */
	public KotlinDependencyExtractor() {
		super(ETokenType.DOT);
	}

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {
		resetFieldsBeforeExtraction();
		List<IToken> tokens = getRawTokensWithoutComments(tokenElementInfo);
		ownTypeName = determinePackagePrefix(tokens) + getFileTypeName(uniformPath);
		for (IToken token : tokens) {
			extractDependenciesForToken(token);
		}
		handleEndOfStatement();
		return collectDependencies();
	}

	/** Returns the package declared at the start of the file followed by a dot, or the empty string. */
	private static String determinePackagePrefix(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.PACKAGE) {
				continue;
			}
			StringBuilder packageName = new StringBuilder();
			int line = tokens.get(i).getLineNumber();
			for (int j = i + 1; j < tokens.size() && tokens.get(j).getLineNumber() == line; j++) {
				ETokenType type = tokens.get(j).getType();
				if (type != ETokenType.IDENTIFIER && type != ETokenType.DOT) {
					break;
				}
				packageName.append(tokens.get(j).getText());
			}
			return packageName.isEmpty() ? "" : packageName + ".";
		}
		return "";
	}

	/** Returns the file name without its extension. */
	private static String getFileTypeName(String path) {
		String name = UniformPathUtils.getElementName(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	protected void extractDependenciesForToken(IToken token) {
		if (token.getLineNumber() > currentLine) {
			handleEndOfStatement();
		}
		ETokenType type = token.getType();
		if (type == ETokenType.IDENTIFIER && IMPORT.equals(token.getText()) && !inIdentifier) {
			type = ETokenType.IMPORT;
		}
		if (type == ETokenType.IMPORT) {
			handleEndOfStatement();
			inImport = true;
		} else if (type == ETokenType.DOTSTAR && inImport && inIdentifier) {
			// the scanner gives the ".*" of a star import as one token, which ends the name like a "*"
			currentIdentifierTokens.add(token);
			type = ETokenType.MULT;
		} else if (commonCases.contains(type)) {
			handleCommonCase(token);
		} else {
			handleEndOfStatement();
		}
		previousTokenType = type;
		currentLine = token.getLineNumber();
	}

	@Override
	protected void resetFieldsBeforeExtraction() {
		super.resetFieldsBeforeExtraction();
		currentLine = 0;
	}
}
