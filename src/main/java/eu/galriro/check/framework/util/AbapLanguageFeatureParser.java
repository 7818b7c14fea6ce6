package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;

/**
 * Language feature parser for ABAP: names and method parameters.
 */
public class AbapLanguageFeatureParser implements ILanguageFeatureParser {

	/** The type of variables whose type is not declared, e.g. inline declarations. */
	public static final String DYNAMIC_TYPE = "dynamicType";

	/** The keywords that start a kind of parameters in a method declaration. */
	private static final Set<ETokenType> PARAMETER_KINDS = EnumSet.of(ETokenType.IMPORTING, ETokenType.EXPORTING,
			ETokenType.CHANGING, ETokenType.RETURNING);

	@Override
	public ELanguage getLanguage() {
		return ELanguage.ABAP;
	}

	/** Normalizes the name of a variable: lower case, without the escape character "!" or the host mark "@". */
	public String normalizeVariable(String name) {
		String result = name;
		while (result.startsWith("!") || result.startsWith("@")) {
			result = result.substring(1);
		}
		return result.toLowerCase(Locale.ROOT);
	}

	/** Returns whether the token may be an identifier (ABAP allows most keywords as names). */
	public boolean isPossiblyIdentifier(IToken token) {
		return AbapShallowParser.IDENTIFIER_LIKE.matches(token);
	}

	/**
	 * Returns the parameters declared in the tokens of a method declaration, e.g.
	 * {@code METHODS m IMPORTING iv_a TYPE i OPTIONAL RETURNING VALUE(rv_b) TYPE string.} Each parameter has the
	 * kind (IMPORTING, ...) and VALUE, REFERENCE or OPTIONAL as modifiers.
	 */
	public List<TypedVariable> getTypeInfoForMethodParameters(ShallowEntity method, List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		ETokenType kind = null;
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			ETokenType type = token.getType();
			if (PARAMETER_KINDS.contains(type)) {
				kind = type;
				index++;
			} else if (type == ETokenType.RAISING || type == ETokenType.EXCEPTIONS || type == ETokenType.DOT) {
				kind = null;
				index++;
			} else if (kind != null && (type == ETokenType.VALUE || type == ETokenType.REFERENCE)
					&& index + 3 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.LPAREN) {
				index = addParameter(method, tokens, index + 2, EnumSet.of(kind, type), result) ;
			} else if (kind != null && isPossiblyIdentifier(token) && index + 1 < tokens.size()
					&& (tokens.get(index + 1).getType() == ETokenType.TYPE
							|| tokens.get(index + 1).getType() == ETokenType.LIKE)) {
				index = addParameter(method, tokens, index, EnumSet.of(kind), result);
			} else {
				index++;
			}
		}
		return result;
	}

	/** Adds the parameter whose name is at the index; returns the index after its declaration. */
	private int addParameter(ShallowEntity method, List<IToken> tokens, int nameIndex, EnumSet<ETokenType> modifiers,
			List<TypedVariable> result) {
		String name = normalizeVariable(tokens.get(nameIndex).getText());
		int index = nameIndex + 1;
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.RPAREN) {
			index++;
		}
		StringBuilder typeName = new StringBuilder();
		if (index < tokens.size() && (tokens.get(index).getType() == ETokenType.TYPE
				|| tokens.get(index).getType() == ETokenType.LIKE)) {
			index++;
			while (index < tokens.size() && (tokens.get(index).getType() == ETokenType.REF
					|| tokens.get(index).getType() == ETokenType.TO)) {
				index++;
			}
			if (index < tokens.size()) {
				typeName.append(tokens.get(index).getText());
				index++;
			}
		}
		if (index < tokens.size() && tokens.get(index).getText().equalsIgnoreCase("optional")) {
			modifiers.add(ETokenType.OPTIONAL);
			index++;
		}
		result.add(new TypedVariable(name, typeName.isEmpty() ? DYNAMIC_TYPE : typeName.toString(), modifiers,
				method));
		return index;
	}
}
