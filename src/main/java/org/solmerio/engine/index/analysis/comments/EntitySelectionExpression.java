package org.solmerio.engine.index.analysis.comments;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Compiles entity selection expressions (the syntax the analysis configuration validates) to predicates on shallow
 * entities. Expressions combine predicates with {@code &}, {@code |}, {@code !} and parentheses. Predicates are the
 * entity types ({@code module}, {@code type}, {@code method}, {@code attribute}, {@code statement}),
 * {@code property}, the visibilities {@code public}, {@code protected}, {@code private} and {@code default} (no
 * visibility modifier; a JavaScript function that nothing names or exports, e.g. a callback, has none),
 * {@code export}, {@code override}, {@code declaration} (a method without body), {@code simpleGetter},
 * {@code simpleSetter}, and {@code annotated(Name)}, {@code subtype(Name)} and {@code language(NAME)}.
 */
/* package */ final class EntitySelectionExpression {

	/** The visibility modifiers (and the "#" of JavaScript's private names). */
	private static final Set<ETokenType> VISIBILITY_MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.FILEPRIVATE, ETokenType.HASH);

	/** The expression. */
	private final String expression;

	/** The position of the next character to read. */
	private int position = 0;

	/** Gives the top-level entities of the file whose entities are tested (the siblings of its top-level ones). */
	private final Supplier<List<ShallowEntity>> topLevelEntities;

	private EntitySelectionExpression(String expression, Supplier<List<ShallowEntity>> topLevelEntities) {
		this.expression = expression;
		this.topLevelEntities = topLevelEntities;
	}

	/** Compiles the expression; the supplier gives the top-level entities of the file whose entities are tested. */
	public static Predicate<ShallowEntity> compile(String expression, Supplier<List<ShallowEntity>> topLevelEntities)
			throws SolmeRioException {
		EntitySelectionExpression parser = new EntitySelectionExpression(expression, topLevelEntities);
		Predicate<ShallowEntity> predicate = parser.parseDisjunction();
		parser.skipWhitespace();
		if (parser.position < expression.length()) {
			throw parser.error("Unexpected '" + expression.charAt(parser.position) + "'");
		}
		return predicate;
	}

	private Predicate<ShallowEntity> parseDisjunction() throws SolmeRioException {
		Predicate<ShallowEntity> predicate = parseConjunction();
		while (consume('|')) {
			predicate = predicate.or(parseConjunction());
		}
		return predicate;
	}

	private Predicate<ShallowEntity> parseConjunction() throws SolmeRioException {
		Predicate<ShallowEntity> predicate = parseNegation();
		while (consume('&')) {
			predicate = predicate.and(parseNegation());
		}
		return predicate;
	}

	private Predicate<ShallowEntity> parseNegation() throws SolmeRioException {
		if (consume('!')) {
			return parseNegation().negate();
		}
		if (consume('(')) {
			Predicate<ShallowEntity> predicate = parseDisjunction();
			expect(')');
			return predicate;
		}
		skipWhitespace();
		int start = position;
		while (position < expression.length() && Character.isJavaIdentifierPart(expression.charAt(position))) {
			position++;
		}
		String name = expression.substring(start, position);
		String argument = null;
		if (consume('(')) {
			int argumentStart = position;
			while (position < expression.length() && expression.charAt(position) != ')') {
				position++;
			}
			argument = expression.substring(argumentStart, position).trim();
			expect(')');
		}
		return createPredicate(name, argument);
	}

	/** Returns the predicate of the given name. */
	private Predicate<ShallowEntity> createPredicate(String name, @Nullable String argument) throws SolmeRioException {
		if (argument != null) {
			return switch (name) {
			case "annotated" -> entity -> isAnnotated(entity, argument, topLevelEntities.get());
			case "subtype" -> entity -> argument.equalsIgnoreCase(entity.getSubtype());
			case "language" -> entity -> {
				ELanguage language = ShallowParsingUtils.getLanguage(entity);
				return language != null && language.name().equalsIgnoreCase(argument);
			};
			default -> throw error("Unknown predicate " + name + "(" + argument + ")");
			};
		}
		return switch (name) {
		case "module" -> ofType(EShallowEntityType.MODULE);
		case "type" -> ofType(EShallowEntityType.TYPE);
		case "method" -> ofType(EShallowEntityType.METHOD);
		case "attribute" -> ofType(EShallowEntityType.ATTRIBUTE);
		case "statement" -> ofType(EShallowEntityType.STATEMENT);
		case "property" -> entity -> entity.getSubtype() != null && entity.getSubtype().contains("property");
		case "public" -> EntitySelectionExpression::isPublic;
		case "protected" -> entity -> hasModifier(entity, ETokenType.PROTECTED);
		case "private" -> entity -> hasModifier(entity, ETokenType.PRIVATE);
		case "default" -> entity -> hasModifier(entity, ETokenType.DEFAULT) || !isInInterface(entity)
				&& VISIBILITY_MODIFIERS.stream().noneMatch(modifier -> hasModifier(entity, modifier))
				&& (getFunctionHolder(entity) != null || !"anonymous function".equals(entity.getSubtype())
						|| ShallowParsingUtils.getLanguage(entity) != ELanguage.JAVASCRIPT);
		case "export" -> entity -> hasModifier(entity, ETokenType.EXPORT);
		case "override" -> entity -> hasModifier(entity, ETokenType.OVERRIDE);
		case "declaration" -> entity -> entity.getType() == EShallowEntityType.METHOD && !entity.hasChildren()
				&& !entity.ownStartTokens().isEmpty()
				&& entity.ownStartTokens().getLast().getType() == ETokenType.SEMICOLON;
		case "simpleGetter" -> EntitySelectionPredicates.simpleGetter();
		case "simpleSetter" -> EntitySelectionPredicates.simpleSetter();
		default -> throw error("Unknown predicate " + name);
		};
	}

	private static Predicate<ShallowEntity> ofType(EShallowEntityType type) {
		return entity -> entity.getType() == type;
	}

	/**
	 * Returns whether the header of the entity (the tokens before its body) holds a token of the type; that of a
	 * JavaScript function is the header of what holds it (e.g. {@code private handle = () => ...} in a class).
	 */
	private static boolean hasModifier(ShallowEntity entity, ETokenType modifier) {
		return getHeaderTokens(getFunctionHolder(entity) != null ? entity.getParent() : entity).stream()
				.anyMatch(token -> token.getType() == modifier);
	}

	/**
	 * Returns the tokens of the entity before its body or parameter list (passing the arguments of its decorators, e.g.
	 * {@code @Input()} or {@code @Options<View>({ ... })}).
	 */
	private static List<IToken> getHeaderTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN && isDecoratorName(tokens, i - 1)) {
				i = TokenStreamUtils.endIndexIfNotFound(
						TokenStreamUtils.findMatchingClosingToken(tokens, i + 1, ETokenType.LPAREN, ETokenType.RPAREN),
						tokens);
			} else if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.EQ) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}

	/** Returns whether a decorator's name (and type arguments) ends at the index, e.g. {@code @a.Options<View>}. */
	private static boolean isDecoratorName(List<IToken> tokens, int end) {
		int i = TokenStreamUtils.hasTokenTypeSequence(tokens, end, ETokenType.GT)
				? TokenStreamUtils.findMatchingOpeningToken(tokens, end - 1, ETokenType.LT, ETokenType.GT) - 1
				: end;
		while (TokenStreamUtils.hasTokenTypeSequence(tokens, i - 1, ETokenType.DOT, ETokenType.IDENTIFIER)) {
			i -= 2;
		}
		return TokenStreamUtils.hasTokenTypeSequence(tokens, i - 1, ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER);
	}

	/**
	 * Returns whether the entity is public: by its {@code public} modifier, as member of an interface or as its
	 * language makes it public (Go's exported names, Rust's {@code pub}, C's and C++'s access, Groovy's default, the
	 * first function of a Matlab file and the methods of its classes unless private, PL/SQL's stand-alone units). In
	 * C and its kin, neither what an anonymous namespace or an Objective-C class extension holds nor the type a
	 * {@code typedef} declares (the {@code typedef} stands for it) is public.
	 */
	private static boolean isPublic(ShallowEntity entity) {
		if (hasModifier(entity, ETokenType.PUBLIC) || isInInterface(entity)) {
			return true;
		}
		ShallowEntity parent = entity.getParent();
		return switch (Objects.requireNonNullElse(ShallowParsingUtils.getLanguage(entity), ELanguage.TEXT)) {
		case GO -> parent == null && (entity.getName() != null || entity.ownStartTokens().size() > 1)
				&& Character.isUpperCase(Objects.requireNonNullElseGet(entity.getName(),
						() -> entity.ownStartTokens().get(1).getText()).charAt(0));
		case RUST -> hasModifier(entity, ETokenType.PUB);
		case GROOVY -> !hasModifier(entity, ETokenType.PRIVATE) && !hasModifier(entity, ETokenType.PROTECTED);
		case PLSQL -> parent == null && !"package body".equals(entity.getSubtype());
		case MATLAB -> parent == null ? entity.getAllTokensOfFile().subList(0, entity.getStartTokenIndex()).stream()
				.allMatch(token -> token.getType() == ETokenType.EOL)
				: parent.getType() == EShallowEntityType.META && !TokenStreamTextUtils.concatTokenTexts(
						parent.ownStartTokens()).matches("(?is).*\\bAccess=\\W*(private|protected).*");
		case C, CPP, CPP_MS_CLI, OBJECTIVE_C, OBJECTIVE_CPP -> !isInAnonymousNamespace(entity) && (parent == null
				|| EnumSet.of(EShallowEntityType.MODULE, EShallowEntityType.META).contains(parent.getType())
						? !hasModifier(entity, ETokenType.STATIC) && !"@implementation".equals(entity.getSubtype())
								&& !isClassExtension(entity)
						: parent.getType() == EShallowEntityType.TYPE && !"typedef".equals(parent.getSubtype())
								&& isPublicMember(entity, parent));
		default -> false;
		};
	}

	/**
	 * Returns whether the member of a C++ or Objective-C type is public: after {@code public:}, or without access
	 * specifier before it in a type other than a class, an implementation or a class extension.
	 */
	private static boolean isPublicMember(ShallowEntity entity, ShallowEntity type) {
		String access = Set.of("class", "@implementation").contains(type.getSubtype()) || isClassExtension(type)
				? "private"
				: "public";
		for (ShallowEntity sibling : type.getChildren().subList(0, type.getChildren().indexOf(entity))) {
			if ("access specifier".equals(sibling.getSubtype())) {
				access = sibling.getName();
			}
		}
		return "public".equals(access);
	}

	/** Returns whether the entity is an Objective-C class extension ({@code @interface Name ()}), private to a file. */
	private static boolean isClassExtension(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		return "@interface".equals(entity.getSubtype()) && tokens.size() > 3
				&& tokens.get(2).getType() == ETokenType.LPAREN && tokens.get(3).getType() == ETokenType.RPAREN;
	}

	/** Returns whether the entity lies in an anonymous C++ namespace (whose content is internal to its file). */
	private static boolean isInAnonymousNamespace(ShallowEntity entity) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if ("namespace".equals(parent.getSubtype()) && Objects.requireNonNullElse(parent.getName(), "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the entity is a member of an interface (whose members are public). */
	private static boolean isInInterface(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE
				&& "interface".equalsIgnoreCase(parent.getSubtype());
	}

	/**
	 * Returns the first token of what names or exports a JavaScript function expression or arrow function and whose
	 * comment is the function's: the statement or class member assigning it ({@code export const name = ...},
	 * {@code exports.name = ...}) or exporting it ({@code export default ...}), or its key in an object literal
	 * ({@code name: ...}); null for other entities, for methods of object literals ({@code name() { ... }}) and for
	 * functions that nothing holds (callbacks, immediately invoked functions).
	 */
	/* package */ static @Nullable IToken getFunctionHolder(ShallowEntity entity) {
		int start = entity.getStartTokenIndex();
		if (ShallowParsingUtils.getLanguage(entity) != ELanguage.JAVASCRIPT || start < 2
				|| !Set.of("assigned function", "anonymous function").contains(entity.getSubtype())) {
			return null;
		}
		return switch (entity.getAllTokensOfFile().get(start - 1).getType()) {
		case EQ, DEFAULT -> entity.getParent().includedTokens().getFirst();
		case COLON -> entity.getAllTokensOfFile().get(start - 2);
		default -> null;
		};
	}

	/** Returns whether the entity, or an annotation entity right before it, carries the annotation of the name. */
	private static boolean isAnnotated(ShallowEntity entity, String annotation, List<ShallowEntity> topLevelEntities) {
		List<IToken> tokens = new ArrayList<>();
		getAnnotations(entity, entity.getParent() != null ? entity.getParent().getChildren()
				: topLevelEntities.contains(entity) ? topLevelEntities : List.of(entity))
				.forEach(meta -> tokens.addAll(meta.includedTokens()));
		tokens.addAll(entity.ownStartTokens());
		for (int i = 1; i < tokens.size(); i++) {
			String previous = tokens.get(i - 1).getText();
			if ((previous.equals("@") || previous.equals("[")) && tokens.get(i).getText().equals(annotation)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the annotations and attributes (META entities, Rust's outer attributes {@code #[...]} among them) right
	 * before the entity among its siblings.
	 */
	/* package */ static List<ShallowEntity> getAnnotations(ShallowEntity entity, List<ShallowEntity> siblings) {
		int index = siblings.indexOf(entity);
		int start = index;
		while (start > 0 && siblings.get(start - 1).getType() == EShallowEntityType.META
				&& (Set.of("annotation", "attribute").contains(siblings.get(start - 1).getSubtype())
						|| "attribute directive".equals(siblings.get(start - 1).getSubtype())
								&& siblings.get(start - 1).ownStartTokens().get(1).getType() != ETokenType.NOT)) {
			start--;
		}
		return siblings.subList(start, index);
	}

	/** Consumes the character after optional whitespace and returns whether it was there. */
	private boolean consume(char character) {
		skipWhitespace();
		if (position < expression.length() && expression.charAt(position) == character) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(char character) throws SolmeRioException {
		if (!consume(character)) {
			throw error("Expected '" + character + "'");
		}
	}

	private void skipWhitespace() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	private SolmeRioException error(String message) {
		return new SolmeRioException(
				message + " at position " + position + " of selection expression '" + expression + "'");
	}
}
