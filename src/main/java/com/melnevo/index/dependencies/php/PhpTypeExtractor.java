package com.melnevo.index.dependencies.php;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.FakeTypeExtractor;
import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Extracts the types declared in PHP code: classes, interfaces, traits and enums, named by their fully qualified name
 * (namespace and name joined with backslashes, without a leading backslash), with the supertypes named after
 * {@code extends} and {@code implements}. A file without type declarations (a script) is a type named after its path,
 * as for {@link FakeTypeExtractor}.
 */
public class PhpTypeExtractor extends TypeExtractorBase {

	/** The separator of the parts of PHP names. */
	/* package */ static final String SEPARATOR = "\\";

	/** The keywords declaring types. */
	private static final Set<String> TYPE_KEYWORDS = Set.of("class", "interface", "trait", "enum");

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		List<TypeDeclaration> declarations = collectTypeDeclarations(
				ScannerUtils.getTokens(content, ELanguage.PHP, uniformPath));
		if (declarations.isEmpty()) {
			return List.of(new Type(getScriptTypeName(uniformPath)));
		}
		return declarations.stream().map(declaration -> new Type(declaration.name(), declaration.superTypes()))
				.toList();
	}

	/** Returns the name of the type of a PHP file without type declarations. */
	/* package */ static String getScriptTypeName(String uniformPath) {
		return new FakeTypeExtractor().extractTypes(uniformPath, "", ELanguage.PHP).get(0).getName();
	}

	/**
	 * A type declaration.
	 *
	 * @param name
	 *            the fully qualified name
	 * @param superTypes
	 *            the names after {@code extends} and {@code implements} as written
	 * @param startOffset
	 *            the offset of the declaring keyword
	 * @param endOffset
	 *            the offset of the end of the body
	 */
	/* package */ record TypeDeclaration(String name, List<String> superTypes, int startOffset, int endOffset) {
	}

	/** Returns the type declarations in the tokens. */
	/* package */ static List<TypeDeclaration> collectTypeDeclarations(List<IToken> tokens) {
		List<TypeDeclaration> declarations = new ArrayList<>();
		String namespace = "";
		for (int i = 0; i + 1 < tokens.size(); i++) {
			String keyword = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER || i > 0 && isMemberAccess(tokens.get(i - 1))) {
				continue;
			}
			if (keyword.equals("namespace")) {
				namespace = readName(tokens, i + 1, new ArrayList<>());
			} else if (TYPE_KEYWORDS.contains(keyword) && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER) {
				String name = tokens.get(i + 1).getText();
				List<String> superTypes = new ArrayList<>();
				int bodyStart = i + 2;
				while (bodyStart < tokens.size() && tokens.get(bodyStart).getType() != ETokenType.LBRACE) {
					String text = tokens.get(bodyStart).getText().toLowerCase(Locale.ROOT);
					if (text.equals("extends") || text.equals("implements") || tokens.get(bodyStart)
							.getType() == ETokenType.COMMA) {
						String superType = readName(tokens, bodyStart + 1, new ArrayList<>());
						if (!superType.isEmpty()) {
							superTypes.add(superType);
						}
					}
					bodyStart++;
				}
				int end = findClosingBrace(tokens, bodyStart);
				declarations.add(new TypeDeclaration(namespace.isEmpty() ? name : namespace + SEPARATOR + name,
						superTypes, tokens.get(i).getOffset(), tokens.get(end).getEndOffset()));
			}
		}
		return declarations;
	}

	/** Returns whether a token accesses a member, so that a following name is no declaration or type. */
	/* package */ static boolean isMemberAccess(IToken token) {
		return token.getType() == ETokenType.ARROW || token.getType() == ETokenType.SCOPE
				|| token.getType() == ETokenType.DOLLAR;
	}

	/**
	 * Reads the (possibly qualified) name starting at the index, without a leading backslash, and adds its tokens to
	 * the given list; returns the empty string if there is none.
	 */
	/* package */ static String readName(List<IToken> tokens, int index, List<IToken> nameTokens) {
		StringBuilder name = new StringBuilder();
		int i = index;
		if (i < tokens.size() && tokens.get(i).getType() == ETokenType.BACKSLASH) {
			nameTokens.add(tokens.get(i));
			i++;
		}
		while (i < tokens.size() && tokens.get(i).getType() == ETokenType.IDENTIFIER) {
			name.append(tokens.get(i).getText());
			nameTokens.add(tokens.get(i));
			if (i + 2 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.BACKSLASH
					&& tokens.get(i + 2).getType() == ETokenType.IDENTIFIER) {
				name.append(SEPARATOR);
				nameTokens.add(tokens.get(i + 1));
				i += 2;
			} else {
				break;
			}
		}
		return name.toString();
	}

	/** Returns the index of the brace closing the one at the index (the last token if unbalanced). */
	private static int findClosingBrace(List<IToken> tokens, int openingIndex) {
		int depth = 0;
		for (int i = openingIndex; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LBRACE) {
				depth++;
			} else if (tokens.get(i).getType() == ETokenType.RBRACE && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}
}
