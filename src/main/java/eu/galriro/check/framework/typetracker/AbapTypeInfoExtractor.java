/*
 * Collects the ABAP variables an entity declares, as TypedVariable objects. A method declaration
 * is delegated entirely to the ABAP feature parser. An attribute's declaration list is split at
 * commas and each part is handed to addDeclaration. Every entity's start tokens are also scanned
 * for inline `DATA(x)` forms, which get the dynamic type.
 */
package eu.galriro.check.framework.typetracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.AbapLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Extracts the variables of ABAP: declarations such as {@code DATA: a TYPE i, b TYPE REF TO cl_x.}, inline
 * declarations {@code DATA(x)} (of unknown type) and the parameters of method declarations.
 */
class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	private static final AbapLanguageFeatureParser PARSER = LanguageFeatureParser.ABAP;

	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = entity.ownStartTokens();
		// Returns early, so the declaration-list and inline-DATA handling below do not apply to
		// method declarations.
		if (entity.getType() == EShallowEntityType.METHOD && "method declaration".equals(entity.getSubtype())) {
			return PARSER.getTypeInfoForMethodParameters(entity, entity.includedTokens());
		}
		// A second token of `(` marks an inline `DATA(x)`, which the loop below handles instead.
		if (entity.getType() == EShallowEntityType.ATTRIBUTE && tokens.size() > 1
				&& tokens.get(1).getType() != ETokenType.LPAREN) {
			List<IToken> declarations = tokens.subList(1, tokens.size());
			// Drops the colon of a chained declaration, `DATA: ...`.
			if (!declarations.isEmpty() && declarations.getFirst().getType() == ETokenType.COLON) {
				declarations = declarations.subList(1, declarations.size());
			}
			// For `DATA: a TYPE i, b TYPE REF TO cl_x.`, dropping the keyword, colon and final dot
			// leaves two parts split at the comma: `a TYPE i` and `b TYPE REF TO cl_x`.
			for (List<IToken> declaration : TokenStreamUtils.split(
					TokenStreamUtils.removeAtEnd(declarations, ETokenType.DOT), ETokenType.COMMA)) {
				addDeclaration(declaration, entity, result);
			}
		}
		// The bound i + 3 < size ensures the four tokens `DATA ( name )` exist. Only a
		// single-token name between the parentheses is recognized.
		for (int i = 0; i + 3 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.DATA && tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& tokens.get(i + 3).getType() == ETokenType.RPAREN) {
				String name = PARSER.normalizeVariable(tokens.get(i + 2).getText());
				result.add(new TypedVariable(name, AbapLanguageFeatureParser.DYNAMIC_TYPE,
						EnumSet.noneOf(ETokenType.class), entity));
			}
		}
		return result;
	}

	/**
	 * The name is the first token, normalized by the parser. The type name is the first token
	 * after TYPE or LIKE, skipping REF and TO, so `b TYPE REF TO cl_x` gives b with type cl_x.
	 * With no TYPE or LIKE, or nothing after them, the dynamic type is kept.
	 */
	private static void addDeclaration(List<IToken> declaration, ShallowEntity entity, List<TypedVariable> result) {
		if (declaration.isEmpty()) {
			return;
		}
		String name = PARSER.normalizeVariable(declaration.getFirst().getText());
		int type = TokenStreamUtils.firstTokenOfType(declaration, ETokenType.TYPE, ETokenType.LIKE);
		String typeName = AbapLanguageFeatureParser.DYNAMIC_TYPE;
		if (type >= 0) {
			int index = type + 1;
			while (index < declaration.size() && (declaration.get(index).getType() == ETokenType.REF
					|| declaration.get(index).getType() == ETokenType.TO)) {
				index++;
			}
			if (index < declaration.size()) {
				typeName = declaration.get(index).getText();
			}
		}
		result.add(new TypedVariable(name, typeName, EnumSet.noneOf(ETokenType.class), entity));
	}
}
