package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Language feature parser for Python.
 */
public class PythonLanguageFeatureParser implements ILanguageFeatureParser {

	/** The names of Python's built-in functions, types and constants. */
	private static final Set<String> BUILT_IN_NAMES = Set.of("abs", "aiter", "all", "anext", "any", "ascii", "bin",
			"bool", "breakpoint", "bytearray", "bytes", "callable", "chr", "classmethod", "compile", "complex",
			"delattr", "dict", "dir", "divmod", "enumerate", "eval", "exec", "filter", "float", "format", "frozenset",
			"getattr", "globals", "hasattr", "hash", "help", "hex", "id", "input", "int", "isinstance", "issubclass",
			"iter", "len", "list", "locals", "map", "max", "memoryview", "min", "next", "object", "oct", "open", "ord",
			"pow", "print", "property", "range", "repr", "reversed", "round", "set", "setattr", "slice", "sorted",
			"staticmethod", "str", "sum", "super", "tuple", "type", "vars", "zip", "__import__");

	@Override
	public ELanguage getLanguage() {
		return ELanguage.PYTHON;
	}

	/** Returns whether the entity is a class. */
	public static boolean isClass(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.TYPE && "class".equals(entity.getSubtype());
	}

	/** Returns whether the name is one of Python's built-ins. */
	public boolean isBuiltInName(String name) {
		return BUILT_IN_NAMES.contains(name);
	}

	/** Returns whether the entity is a function or method. */
	public boolean isMethod(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD;
	}

	/** Returns whether the entity is defined directly in a class. */
	public boolean isDefinedOnClass(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && isClass(parent);
	}

	/**
	 * Returns the name tokens of the variables the entity declares: the parameters of a function, or the
	 * targets of an assignment or of a {@code for} loop.
	 */
	public List<IToken> getDeclaredVariableNames(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> result = new ArrayList<>();
		if (isMethod(entity)) {
			for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(
					TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN, ETokenType.RPAREN),
					ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN)) {
				parameter.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).findFirst()
						.ifPresent(result::add);
			}
			return result;
		}
		boolean loop = entity.getType() == EShallowEntityType.STATEMENT && "for".equals(entity.getSubtype());
		int start = loop ? TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FOR) + 1 : 0;
		int assignment = TokenStreamUtils.firstTokenOfType(tokens, loop ? ETokenType.IN : ETokenType.EQ);
		if (assignment > start) {
			for (List<IToken> target : TokenStreamUtils.split(tokens.subList(start, assignment), ETokenType.COMMA)) {
				if (target.size() == 1 && target.getFirst().getType() == ETokenType.IDENTIFIER) {
					result.add(target.getFirst());
				}
			}
		}
		return result;
	}
}
