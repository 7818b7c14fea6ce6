package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Evaluator to check if a given expression consists only of hardcoded values. This includes recursively resolved
 * variable definitions, as well as final fields.
 */
public class HardcodedParameterEvaluator {

	/**
	 * String related methods or constants that we probably don't have to consider in our evaluation.
	 */
	private static final Set<@NonNull String> KNOWN_STRING_RELATED_METHODS = Set.of("getBytes", "toString",
			"toUpperCase", "toLowerCase", "substring", "trim", "concat", "replace", "charAt", "length", "hashCode",
			"equals", "compareTo", "String", "valueOf", "stripTrailing", "stripLeading", "stripIndent", "intern",
			"translateEscapes", "StandardCharsets", "UTF_8", "UTF_16", "ISO_8859_1", "US_ASCII", "toCharArray",
			"Base64", "encode", "TextCodec", "BASE64", "getEncoder", "defaultCharset", "Charset", "subSequence",
			"Locale", "ROOT", "replaceAll");

	private final ShallowEntity statement;
	private final List<IToken> expressionToCheck;
	private final @NonNull ITypeResolution typeResolution;

	private @Nullable SetMap<@NonNull String, @NonNull ShallowEntity> fieldsByTypeName = null;

	/**
	 * Instantiates a new hardcoded parameter evaluator.
	 *
	 * @param statement
	 *            The shallow entity representing the method call or constructor
	 * @param expression
	 *            The expression we want to check
	 * @param typeResolution
	 *            type resolution to access scoped type lookup
	 */
	public HardcodedParameterEvaluator(ShallowEntity statement, List<@NonNull IToken> expression,
			@NonNull ITypeResolution typeResolution) {
		this.statement = statement;
		this.expressionToCheck = expression;
		this.typeResolution = typeResolution;
	}

	/**
	 * Evaluates the tokens for this expression, returning true if only hardcoded values (including constants) are used
	 */
	public boolean isHardcodedExpression() {
		// An empty expression is never treated as hardcoded.
		if (expressionToCheck.isEmpty()) {
			return false;
		}

		List<IToken> unknownIdentifiersInExpression = getUniqueIdentifiersWithoutStringMethods(expressionToCheck);

		// With no identifiers left after removing known string methods, the expression is judged
		// by its tokens alone.
		if (unknownIdentifiersInExpression.isEmpty()) {
			return isHardcodedAndNotEmpty(expressionToCheck);
		}

		// Every remaining identifier must resolve to a hardcoded value. A single unresolved
		// identifier makes the whole expression count as not hardcoded.
		return unknownIdentifiersInExpression.stream().allMatch(this::isHardcodedIdentifier);
	}

	private boolean isHardcodedIdentifier(IToken identifier) {

		ScopedTypeLookup typeLookup = typeResolution.getTypeLookup(statement);
		List<VariableAssignment> valueAssignments = resolveLocalVariableRecursive(statement, identifier.getText(), null);

		if (!valueAssignments.isEmpty()) {
			// Only the last resolved assignment is checked. Earlier assignments collected in
			// declaration order are ignored here.
			VariableAssignment mostRecentValue = valueAssignments.getLast();

			// A method entity as the declaration means the value came from a method parameter.
			// Such a value is never treated as hardcoded.
			if (mostRecentValue.variableDeclaration().getType() == EShallowEntityType.METHOD) {
				return false;
			}

			if (isHardcodedAndNotEmpty(mostRecentValue.definition) &&
					!couldBeAlteredInPreviousMethodCall(identifier.getText(), typeLookup.getTypeInfo(identifier.getText()),
							mostRecentValue, statement)) {
				return true;
			}
		}

		// The field lookup uses the text of the identifier currently being checked.
		Optional<FieldDefinition> fieldDefinition = resolveFieldReferenceRecursive(statement, identifier.getText());

		if (fieldDefinition.isPresent() && JavaLanguageFeatureParser.isFinal(fieldDefinition.get().field())) {
			return isHardcodedAndNotEmpty(fieldDefinition.get().definition);
		}

		// Falls back to judging the full expression. Identifiers the lookups could not resolve
		// still go through the literal checks in isHardcodedAndNotEmpty.
		return isHardcodedAndNotEmpty(expressionToCheck);
	}

	private static boolean couldBeAlteredInPreviousMethodCall(String variableName, @Nullable TypedVariable typeInfo,
			VariableAssignment mostRecentAssignment, ShallowEntity untilStatement) {
		// primitives and strings cannot be altered except through assignment
		if (typeInfo != null && StringUtils.equalsOneOf(typeInfo.getTypeName(),
				"String", "int", "float", "double", "char")) {
			return false;
		}

		ShallowEntity s = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(
				mostRecentAssignment.variableDeclaration);
		// Walks only the siblings that follow the assignment and start on an earlier line than the
		// checked statement. A statement on the same line as the use is therefore never inspected.
		while (s != null && s.getStartLine() < untilStatement.getStartLine()) {
			if (s.getType() != EShallowEntityType.STATEMENT) {
				s = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(s);
				continue;
			}

			List<IToken> relevantTokens = new ArrayList<>(s.ownStartTokens());
			int eqIndex = CollectionUtils.indexOfFirstMatch(relevantTokens, token -> token.getType() == ETokenType.EQ);
			// ideally we should handle x = foo(x) differently and we could do that here, but for now we don't do this
			if (eqIndex > -1) {
				relevantTokens = relevantTokens.subList(eqIndex + 1, relevantTokens.size());
			}

			for (int i = 0; i < relevantTokens.size(); i++) {
				IToken token = relevantTokens.get(i);
				if (token.getText().equals(variableName)) {
					// exclude known string related methods not to disqualify these statements
					// note: this excludes cases where a hardcoded String concat function is chained with any non-string related method,
					// Example: x = "hello" + w.func(x);
					// We could obviously do this better by evaluating the statement tokens first
					if (i > 1 && i < relevantTokens.size() - 1 && !KNOWN_STRING_RELATED_METHODS.contains(relevantTokens.get(i - 2).getText()) &&
							relevantTokens.get(i + 1).getType() != ETokenType.DOT) {
						return true;
					}
				}
			}

			s = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(s);
		}

		return false;
	}

	private static boolean isHardcodedAndNotEmpty(List<IToken> definitionTokens) {
		// Must stay before isEmptyOrNullLiteral, which reads the first token and would fail on an
		// empty list.
		if (definitionTokens.isEmpty()) {
			return false;
		}

		if (isEmptyOrNullLiteral(definitionTokens)) {
			return false;
		}

		String definitionAsString = TokenStreamTextUtils.concatTokenTexts(definitionTokens, " ");
		// The comparison works on token texts joined with single spaces, so these patterns must be
		// written with spaces between all tokens.
		if (StringUtils.equalsOneOf(definitionAsString, "new String ( )", "new char [ 0 ]", "new byte [ 0 ]")) {
			return false;
		}

		// no identifiers except ones outside the known string-relevant class names (like String) means we can
		// assume this is hardcoded
		if (definitionTokens.stream()
				.filter(t -> !StringUtils.equalsOneOf(t.getText(), "Byte", "String", "Integer", "Float", "Double"))
				.noneMatch(token -> token.getType().isIdentifier())) {
			return true;
		}

		// everything is a literal, no need for identifiers
		if (definitionTokens.stream().allMatch(token -> token.getType() == ETokenType.STRING_LITERAL ||
				token.getType() == ETokenType.PLUS || token.getText().equals("concat"))) {
			return true;
		}

		if (getUniqueIdentifiersWithoutStringMethods(definitionTokens).isEmpty()) {
			return true;
		}

		return false;
	}

	private static boolean isEmptyOrNullLiteral(List<IToken> definitionTokens) {
		// Only a lone null literal is rejected. A null inside a longer expression passes this
		// check.
		if (definitionTokens.size() == 1 && ETokenType.NULL_LITERAL == definitionTokens.getFirst().getType()) {
			return true;
		}

		// if the first token is the empty string, that was either its only token which means the string
		// is empty, or the next token is a dot, which indicates a call on the empty string
		return definitionTokens.getFirst().getText().equals("\"\"") &&
				(definitionTokens.size() == 1 || ETokenType.DOT.matches(definitionTokens.get(1)));
	}

	/**
	 * Resolving the variable assignment requires
	 * - recursively resolving identifiers (so if x was assigned the value of y, we also need to check the assigned value for y)
	 * - returning the values assigned to the variable before the variable use, considering syntactical
	 * validity (i.e., variable assignments and uses at the same level or in lower blocks, depending on code location)
	 * 
	 * If a variable is declared as "x = foo(bar)", we return the token stream for "foo(bar)". If bar was a
	 * variable, we recursively resolve bar. If we find "x = y", we resolve y.
	 * If we can't find the variable declaration, we also check if it is a method parameter.
	 */
	private static List<VariableAssignment> resolveLocalVariableRecursive(
			ShallowEntity statement, String variableName, @Nullable ShallowEntity method) {

		int depthOfTargetLine;
		if (method == null) {
			Optional<Pair<ShallowEntity, @NonNull Integer>> methodSurroundingAndDepth =
					ShallowEntityTraversalUtils.findParentEntityAndCountDepth(statement,
							parent -> parent.getType() == EShallowEntityType.METHOD);

			if (methodSurroundingAndDepth.isEmpty()) {
				// we cannot find variables outside of methods
				return Collections.emptyList();
			}
			method = methodSurroundingAndDepth.get().getFirst();
			depthOfTargetLine = methodSurroundingAndDepth.get().getSecond();
		} else {
			// A nested call resolves relative to the method itself, so declarations directly
			// inside it (depth 1) are allowed and anything deeper is rejected.
			depthOfTargetLine = 1;
		}

		TokenPattern declarationPattern = new TokenPattern()
				.notPrecededBy(ETokenType.DOT)
				.tokenText(variableName)
				.sequence(ETokenType.EQ)
				.group(0);

		List<Pair<ShallowEntity, Integer>> childrenWithDepth = new ArrayList<>();
		// Collects only statements that start before the use. Depth 0 is the method, so its direct
		// statements have depth 1.
		findChildrenWithDepth(method, 0, statement.getStartOffset(),
				childEntity -> childEntity.getType() == EShallowEntityType.STATEMENT, childrenWithDepth);

		// note: it is possible to handle if else better by differentiating between if and else blocks
		// though even then we would need to consider in the try block which tokens were non-syntactically
		// valid because of the exception that could have been thrown. i.e. try { a = 8; throw new(); b = 42 } catch ...

		List<AssignmentInfo> variableDeclarations = childrenWithDepth.stream()
				.map(statementBeforeUse -> new AssignmentInfo(statementBeforeUse.getFirst(),
						declarationPattern.findFirstMatch(statementBeforeUse.getFirst().ownStartTokens()),
						statementBeforeUse.getSecond()))
				.filter(pair -> pair.match() != null)
				.toList();

		// if the deepest declaration is a if / else / for or whatever declared variable, we can't handle it,
		// since we don't handle if/else.
		if (variableDeclarations.stream().anyMatch(assignment -> assignment.depthInsideMethod > depthOfTargetLine)) {
			return Collections.emptyList();
		}

		if (!variableDeclarations.isEmpty()) {
			ShallowEntity finalMethod = method;
			return variableDeclarations.stream()
					.map(declaration -> {
						List<IToken> definitionPart = TokenStreamUtils.tokensBetween(declaration.statement().ownStartTokens(),
								ETokenType.EQ, ETokenType.SEMICOLON);


						Optional<String> deferredVariable = getDeferredVariableFromDefinition(definitionPart);
						if (deferredVariable.isPresent()) {
							// Follows "x = y" chains by passing the method along, so the depth
							// check is relative to that method. A chain that never reaches a
							// literal ends in an empty list or in a parameter.
							return resolveLocalVariableRecursive(declaration.statement(), deferredVariable.get(), finalMethod);
						}

						return List.of(new VariableAssignment(declaration.statement(), definitionPart));
					})
					.flatMap(Collection::stream)
					.toList();
		}

		// if ident is not part of a expression, maybe it's a method parameter?
		Optional<List<@NonNull IToken>> methodParameterDefinition = LanguageFeatureParser.JAVA.getMethodArguments(method, 0)
				.stream()
				.filter(argument -> argument.getLast().getText().equals(variableName))
				.findFirst();

		if (methodParameterDefinition.isEmpty()) {
			return Collections.emptyList();
		}

		return List.of(new VariableAssignment(method, methodParameterDefinition.get()));
	}

	private static void findChildrenWithDepth(ShallowEntity current, int depth, int maxOffset,
			Predicate<ShallowEntity> predicate, List<Pair<ShallowEntity, Integer>> result) {
		// Pruning by start offset also skips the children of an entity that starts at or after the
		// use.
		if (current.getStartOffset() >= maxOffset) {
			return;
		}

		if (predicate.test(current)) {
			result.add(Pair.createPair(current, depth));
		}

		for (ShallowEntity child : current.getChildren()) {
			findChildrenWithDepth(child, depth + 1, maxOffset, predicate, result);
		}
	}

	static Optional<String> getDeferredVariableFromDefinition(List<IToken> definitionPart) {
		if (definitionPart.isEmpty()) {
			return Optional.empty();
		}

		// A leading literal means the value is not forwarded to another variable, even if
		// identifiers follow.
		if (definitionPart.getFirst().getType().isLiteral()) {
			return Optional.empty();
		}

		if (definitionPart.size() == 1 && definitionPart.getFirst().getType() == ETokenType.IDENTIFIER) {
			return Optional.of(definitionPart.getFirst().getText());
		}

		List<IToken> identifiersInCleanedAssignment = getUniqueIdentifiersWithoutStringMethods(definitionPart);

		// Only a single remaining identifier is taken as the forwarded variable. With two or more,
		// the definition is returned as it stands.
		if (identifiersInCleanedAssignment.size() == 1) {
			return Optional.of(identifiersInCleanedAssignment.getFirst().getText());
		}

		return Optional.empty();
	}

	private static List<IToken> getUniqueIdentifiersWithoutStringMethods(List<IToken> definitionPart) {
		return definitionPart.stream()
				// exclude known string related methods not to disqualify these statements
				.filter(token -> !KNOWN_STRING_RELATED_METHODS.contains(token.getText()))
				.filter(token -> token.getType() == ETokenType.IDENTIFIER)
				.distinct()
				.collect(Collectors.toMap(IToken::getText, Function.identity(), (existing, replacement) -> existing))
				.values()
				.stream()
				.toList();
	}

	// stores a declared field and its definition tokens
	private record FieldDefinition(@NonNull ShallowEntity field, @NonNull List<@NonNull IToken> definition) {}
	// stores a declared variable (local variable or method parameter) and the defining tokens
	private record VariableAssignment(@NonNull ShallowEntity variableDeclaration, @NonNull List<IToken> definition) {}
	// specifically for counting variable assignment depth within a method
	private record AssignmentInfo(ShallowEntity statement, TokenPatternMatch match, int depthInsideMethod) {}

	/** Resolves identifiers that could be final fields */
	private Optional<FieldDefinition> resolveFieldReferenceRecursive(
			ShallowEntity codeLocation, String fieldName) {

		Map<String, ShallowEntity> fieldDefinitionsByFieldName = getFieldDeclarationsOfSurroundingType(codeLocation);
		ShallowEntity fieldEntity = fieldDefinitionsByFieldName.get(fieldName);

		if (fieldEntity != null && JavaLanguageFeatureParser.isFinal(fieldEntity)) {
			List<IToken> fieldDefinitionTokens = JavaLanguageFeatureParser.getFieldDeclarationTokens(fieldEntity);

			Optional<String> deferredFieldValue = getDeferredVariableFromDefinition(fieldDefinitionTokens);
			// The name comparison stops direct self-reference. A longer cycle such as a = b, b = a
			// would recurse without end.
			if (deferredFieldValue.isPresent() && !deferredFieldValue.get().equals(fieldName)) {
				return resolveFieldReferenceRecursive(codeLocation, deferredFieldValue.get());
			}

			return Optional.of(new FieldDefinition(fieldEntity, fieldDefinitionTokens));
		}

		return Optional.empty();
	}

	/**
	 * Returns all fields (or rather attributes) for the type the input code location is located in
	 */
	private Map<String, ShallowEntity> getFieldDeclarationsOfSurroundingType(ShallowEntity entity) {
		Optional<ShallowEntity> surroundingType = ShallowEntityTraversalUtils.findParentEntity(entity,
				parent -> parent.getType() == EShallowEntityType.TYPE);

		if (surroundingType.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, ShallowEntity> attributeByName = new HashMap<>();
		Set<@NonNull ShallowEntity> attributes;
		String typeName = surroundingType.get().getName();
		// Reuses the cached attributes of this type name. Types with the same simple name share
		// one cache entry.
		if (fieldsByTypeName != null && fieldsByTypeName.containsCollection(typeName)) {
			attributes =  fieldsByTypeName.getCollectionOrEmpty(typeName);
		} else {
			attributes =  new HashSet<>(ShallowEntityTraversalUtils
					.listEntitiesOfTypeNonRecursive(
							List.of(surroundingType.get()), EShallowEntityType.ATTRIBUTE));
		}

		for (ShallowEntity attribute : attributes) {
			attributeByName.put(attribute.getName(), attribute);

			// cache entity
			if (fieldsByTypeName == null) {
				fieldsByTypeName = new SetMap<>();
			}
			// The cache is filled while iterating. A type with no attributes is never cached and
			// is searched again on each call.
			fieldsByTypeName.add(typeName, attribute);
		}

		return attributeByName;
	}

}
