package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

/**
 * Language feature parser for Java: modifiers, annotations, return types, parameters and imports.
 */
public class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** The keywords naming primitive types. */
	private static final ITokenMatcher PRIMITIVE_TYPES = ITokenMatcher.anyOfType(ETokenType.BOOLEAN,
			ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT,
			ETokenType.DOUBLE, ETokenType.VOID, ETokenType.VAR);

	/** The tokens that are names in Java (including contextual keywords). */
	private static final ITokenMatcher IDENTIFIERS = ITokenMatcher.anyOfType(ETokenType.IDENTIFIER, ETokenType.VAR,
			ETokenType.YIELD, ETokenType.RECORD, ETokenType.MODULE);

	/** The package prefix of JUnit 5. */
	private static final String JUNIT5_PACKAGE = "org.junit.jupiter";

	/** Constructor. */
	JavaLanguageFeatureParser() {
		super(ELanguage.JAVA, PRIMITIVE_TYPES, new CLikeVariableUseExtractor(ETokenType.DOT, IDENTIFIERS));
	}

	/** Returns the tokens that are identifiers in Java. */
	public ITokenMatcher getValidIdentifierTokenTypes() {
		return IDENTIFIERS;
	}

	/** Returns the tokens in the first parentheses of a method head or call. */
	public List<IToken> extractParameterTokens(ShallowEntity method) {
		return extractParameterTokens(method.ownStartTokens());
	}

	/**
	 * Returns the arguments (parameters) in the parentheses with the index in the head of the method, each as its
	 * tokens.
	 */
	public List<List<IToken>> getMethodArguments(ShallowEntity method, int parenthesesIndex) {
		List<IToken> tokens = withoutAnnotations(method.ownStartTokens());
		int open = -1;
		for (int i = 0; i <= parenthesesIndex; i++) {
			open = TokenStreamUtils.firstTokenOfType(tokens, open + 1, ETokenType.LPAREN);
			if (open < 0) {
				return new ArrayList<>();
			}
			if (i < parenthesesIndex) {
				open = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
			}
		}
		List<List<IToken>> arguments = extractParameters(tokens.subList(open, tokens.size()));
		arguments.removeIf(List::isEmpty);
		return arguments;
	}

	/** Returns the return type of the method with its generic arguments and array brackets, e.g. "List<String>". */
	public String getDetailedReturnType(ShallowEntity method) {
		List<IToken> returnType = getMethodReturnType(method);
		return TokenStreamTextUtils.concatTokenTexts(returnType);
	}

	/** Returns the annotations of the entity; with transitive, also those of its enclosing entities. */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity, boolean transitive) {
		List<ShallowEntity> result = new ArrayList<>(getAnnotations(entity));
		if (transitive && entity.getParent() != null) {
			result.addAll(getAnnotations(entity.getParent(), true));
		}
		return result;
	}

	/** Returns the package declared among the top-level entities. */
	public Optional<String> getPackageName(List<ShallowEntity> topLevelEntities) {
		return topLevelEntities.stream()
				.filter(entity -> entity.getType() == EShallowEntityType.META && "package".equals(entity.getSubtype()))
				.map(ShallowEntity::getName).findFirst();
	}

	/** Returns the imports among the top-level entities. */
	public JavaImportInfo computeImportIndex(List<ShallowEntity> topLevelEntities) {
		Set<String> imports = new HashSet<>();
		for (ShallowEntity entity : topLevelEntities) {
			if (entity.getType() == EShallowEntityType.META && entity.getSubtype().endsWith("import")
					&& entity.getName() != null) {
				imports.add(entity.getName());
			}
		}
		return new JavaImportInfo(imports);
	}

	/** Returns whether no JUnit 5 type is imported. */
	public boolean hasNoJUnit5Import(List<ShallowEntity> topLevelEntities) {
		return computeImportIndex(topLevelEntities).imports.stream()
				.noneMatch(name -> name.startsWith(JUNIT5_PACKAGE));
	}

	/** Returns whether the entity has the final modifier. */
	public static boolean isFinal(ShallowEntity entity) {
		return TokenStreamUtils.contains(headModifiers(entity), ETokenType.FINAL);
	}

	/** Returns whether the entity has the static modifier. */
	public static boolean isStatic(ShallowEntity entity) {
		return TokenStreamUtils.contains(headModifiers(entity), ETokenType.STATIC);
	}

	/** Returns whether the entity has the given visibility modifier. */
	public static boolean hasExplicitVisibility(ShallowEntity entity, ETokenType visibility) {
		return TokenStreamUtils.contains(headModifiers(entity), visibility);
	}

	/** Returns whether the entity has an annotation with one of the (simple or qualified) names. */
	public static boolean hasAnnotation(ShallowEntity entity, Set<String> names) {
		return getAnnotations(entity).stream().anyMatch(annotation -> isSpecificAnnotation(annotation, names));
	}

	/** Returns the tokens of a field declaration up to its semicolon. */
	public static List<IToken> getFieldDeclarationTokens(ShallowEntity field) {
		List<IToken> tokens = field.includedTokens();
		int end = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.lastTokenOfType(tokens, ETokenType.SEMICOLON),
				tokens);
		return new ArrayList<>(tokens.subList(0, end));
	}

	/** Returns the leading keyword tokens of the entity's head (its modifiers). */
	private static List<IToken> headModifiers(ShallowEntity entity) {
		List<IToken> modifiers = new ArrayList<>();
		for (IToken token : withoutAnnotations(entity.ownStartTokens())) {
			if (!token.getType().isKeyword() || token.getType() == ETokenType.CLASS
					|| token.getType() == ETokenType.INTERFACE || token.getType() == ETokenType.ENUM) {
				break;
			}
			modifiers.add(token);
		}
		return modifiers;
	}

	/** The imports of a Java file. */
	public static class JavaImportInfo {

		/** The imported names, e.g. "java.util.List", "java.util.*" or "java.util.Map.Entry". */
		private final Set<String> imports;

		private JavaImportInfo(Set<String> imports) {
			this.imports = imports;
		}

		/**
		 * Returns whether the type (or static member) with the fully qualified name is imported, by its own
		 * import or a wildcard import of its package or enclosing type.
		 */
		public boolean usesImportedType(String fullyQualifiedName) {
			if (imports.contains(fullyQualifiedName)) {
				return true;
			}
			int lastDot = fullyQualifiedName.lastIndexOf('.');
			return lastDot > 0 && imports.contains(fullyQualifiedName.substring(0, lastDot) + ".*");
		}

		/**
		 * Returns whether the class of the package is imported. The class name may be simple or qualified with the
		 * package.
		 */
		public boolean usesImportedType(String className, String packageName) {
			if (className.startsWith(packageName + ".")) {
				return usesImportedType(className);
			}
			return usesImportedType(packageName + "." + className);
		}
	}
}
