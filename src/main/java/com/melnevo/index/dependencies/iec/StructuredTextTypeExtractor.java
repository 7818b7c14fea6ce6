package com.melnevo.index.dependencies.iec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.engine.index.dependencies.TypeExtractorBase;

import com.melnevo.index.dependencies.type.Type;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Extracts the types declared in IEC 61131-3 Structured Text: programs, functions, function blocks, classes and
 * interfaces (with the types named after {@code EXTENDS} and {@code IMPLEMENTS}), and the data types declared in
 * {@code TYPE ... END_TYPE} blocks. Structured Text ignores case, so names are compared ignoring case.
 */
public class StructuredTextTypeExtractor extends TypeExtractorBase {

	/** The keywords (lower case) declaring program organization units and object-oriented types. */
	private static final Set<String> POU_KEYWORDS = Set.of("program", "function", "function_block", "class",
			"interface");

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) {
		List<Type> types = new ArrayList<>();
		for (TypeDeclaration declaration : collectTypeDeclarations(
				ScannerUtils.getTokens(content, ELanguage.IEC61131, uniformPath))) {
			types.add(new Type(declaration.name(), declaration.superTypes()));
		}
		return types;
	}

	/**
	 * A type declaration.
	 *
	 * @param name
	 *            the name of the type
	 * @param superTypes
	 *            the names after {@code EXTENDS} and {@code IMPLEMENTS}
	 * @param startOffset
	 *            the offset of the declaring keyword
	 * @param endOffset
	 *            the offset of the end of the declaration
	 */
	/* package */ record TypeDeclaration(String name, List<String> superTypes, int startOffset, int endOffset) {
	}

	/** Returns the type declarations in the tokens (without comments). */
	/* package */ static List<TypeDeclaration> collectTypeDeclarations(List<IToken> allTokens) {
		List<IToken> tokens = allTokens.stream().filter(token -> !token.getType().isComment()).toList();
		List<TypeDeclaration> declarations = new ArrayList<>();
		boolean inTypeBlock = false;
		int structDepth = 0;
		for (int i = 0; i + 1 < tokens.size(); i++) {
			String keyword = tokens.get(i).getText().toLowerCase(Locale.ROOT);
			if (keyword.equals("type")) {
				inTypeBlock = true;
			} else if (keyword.equals("end_type")) {
				inTypeBlock = false;
			} else if (keyword.equals("struct")) {
				structDepth++;
			} else if (keyword.equals("end_struct")) {
				structDepth--;
			} else if (inTypeBlock && structDepth == 0 && isName(tokens.get(i))
					&& tokens.get(i + 1).getType() == ETokenType.COLON && isDeclarationStart(tokens, i)) {
				declarations.add(new TypeDeclaration(tokens.get(i).getText(), List.of(), tokens.get(i).getOffset(),
						findEnd(tokens, i, "end_type").getEndOffset()));
			} else if (POU_KEYWORDS.contains(keyword) && !inTypeBlock) {
				int nameIndex = i + 1;
				// access modifiers and the like, e.g. "FUNCTION_BLOCK PUBLIC Name"
				while (nameIndex + 1 < tokens.size() && isName(tokens.get(nameIndex)) && isName(tokens.get(nameIndex + 1))
						&& tokens.get(nameIndex + 1).getLineNumber() == tokens.get(i).getLineNumber()
						&& !isSuperTypeKeyword(tokens.get(nameIndex + 1))) {
					nameIndex++;
				}
				if (!isName(tokens.get(nameIndex))) {
					continue;
				}
				declarations.add(new TypeDeclaration(tokens.get(nameIndex).getText(),
						extractSuperTypes(tokens, nameIndex + 1), tokens.get(i).getOffset(),
						findEnd(tokens, i, "end_" + keyword).getEndOffset()));
				i = nameIndex;
			}
		}
		return declarations;
	}

	private static boolean isName(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER;
	}

	private static boolean isSuperTypeKeyword(IToken token) {
		String text = token.getText().toLowerCase(Locale.ROOT);
		return text.equals("extends") || text.equals("implements");
	}

	/** Returns whether the name at the index starts a declaration within a TYPE block. */
	private static boolean isDeclarationStart(List<IToken> tokens, int index) {
		if (index == 0) {
			return true;
		}
		IToken previous = tokens.get(index - 1);
		return previous.getType() == ETokenType.SEMICOLON || previous.getText().equalsIgnoreCase("type");
	}

	/** Returns the names after EXTENDS and IMPLEMENTS following the index, up to the end of the header line. */
	private static List<String> extractSuperTypes(List<IToken> tokens, int index) {
		List<String> superTypes = new ArrayList<>();
		boolean inSuperTypes = false;
		for (int i = index; i < tokens.size() && tokens.get(i).getLineNumber() == tokens.get(index - 1)
				.getLineNumber(); i++) {
			IToken token = tokens.get(i);
			if (isSuperTypeKeyword(token)) {
				inSuperTypes = true;
			} else if (inSuperTypes && isName(token) && tokens.get(i - 1).getType() == ETokenType.DOT
					&& !superTypes.isEmpty()) {
				superTypes.set(superTypes.size() - 1, superTypes.get(superTypes.size() - 1) + "." + token.getText());
			} else if (inSuperTypes && isName(token)) {
				superTypes.add(token.getText());
			} else if (token.getType() != ETokenType.COMMA && token.getType() != ETokenType.DOT) {
				inSuperTypes = false;
			}
		}
		return superTypes;
	}

	/** Returns the token with the given (lower case) end keyword after the index, or the last token. */
	private static IToken findEnd(List<IToken> tokens, int index, String endKeyword) {
		for (int i = index; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equalsIgnoreCase(endKeyword)) {
				return tokens.get(i);
			}
		}
		return tokens.get(tokens.size() - 1);
	}
}
