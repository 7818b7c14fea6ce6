package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.AbapLanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeExtractorBase;
import org.solmerio.engine.index.dependencies.type.AliasMethodSignature;
import org.solmerio.engine.index.dependencies.type.AttributeDefinition;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import com.melnevo.index.dependencies.type.Type;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Extract type information from ABAP code.
 */
public class AbapTypeExtractor extends TypeExtractorBase {

	/**
	 * Token types that may appear after a method declaration to indicate modifiers like
	 * <code>REDEFINITION</code>.
	 */
	private static final EnumSet<ETokenType> METHOD_MODIFIER_TOKEN_TYPES = EnumSet.of(ETokenType.REDEFINITION,
			ETokenType.ABSTRACT);

	/**
	 * We expect types names to be either {@link ETokenType.ETokenClass#IDENTIFIER} or
	 * {@link ETokenType.ETokenClass#KEYWORD}
	 */
	private static final EnumSet<ETokenType.ETokenClass> IDENTIFIER_OR_KEYWORD = EnumSet
			.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD);

	/** Types have the member type accessors of =>, -> or ~ */
	private static final EnumSet<ETokenType> TYPE_MEMBER_TYPE_ACCESSOR = EnumSet.of(ETokenType.EQGT, ETokenType.ARROW,
			ETokenType.TILDE);

	/** Class or interface definitions */
	private static final Predicate<ShallowEntity> IS_CLASS_OR_INTERFACE_DEFINITION = entity -> CollectionUtils
			.asHashSet("class definition", "interface definition").contains(entity.getSubtype());

	/** Type definitions */
	private static final Predicate<ShallowEntity> IS_TYPES_DEFINITION = entity -> "types".equals(entity.getSubtype());

	/**
	 * Result is sorted by type name so output order does not depend on parse order.
	 */
	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language) throws SolmeRioException {
		List<Type> extractedTypes = new ArrayList<>();

		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.ABAP);
		// Preprocessing runs before parsing so the shallow parser sees the preprocessed token
		// stream.
		tokens = new AbapPreprocessor().preprocess(uniformPath, tokens);

		List<ShallowEntity> entities = ShallowParserUtils.createParser(ELanguage.ABAP).parseTopLevel(tokens);

		// Top-level definitions only; nested ones are added below for programs alone.
		for (ShallowEntity classOrInterfaceDefinition : CollectionUtils.filter(entities,
				IS_CLASS_OR_INTERFACE_DEFINITION)) {
			extractedTypes.add(buildClassOrInterfaceType(uniformPath, classOrInterfaceDefinition));
		}

		// Type definitions are collected at any nesting depth, unlike class and interface
		// definitions.
		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(entities,
				IS_TYPES_DEFINITION)) {
			extractedTypes.add(new Type(AbapTypeNameUtils.buildTypeName(uniformPath, attributeEntity)));
		}

		EAbapObjectType elementType = AbapUtils.createElementNameFromPath(uniformPath).getObjectType();

		// in programs we might have local class and interface definitions
		if (elementType == EAbapObjectType.PROG) {
			// This recursive pass also matches the top-level definitions already added above, so
			// those are skipped here.
			for (ShallowEntity classOrInterfaceDefinition : ShallowEntityTraversalUtils
					.listMatchingEntitiesRecursive(entities, IS_CLASS_OR_INTERFACE_DEFINITION)) {
				if (entities.contains(classOrInterfaceDefinition)) {
					continue;
				}
				extractedTypes.add(buildClassOrInterfaceType(uniformPath, classOrInterfaceDefinition));
			}
		}

		// for code elements that are neither classes nor interfaces, we create a type with the same name as the code
		// element, to represent all public variables and functions that will require a type in other files
		if (!EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF).contains(elementType)) {
			// E.g. a program or function group gets one type named after the element's unique
			// name.
			extractedTypes.add(new Type(new ParsedAbapElementPath(uniformPath, false).getElementName().getUniqueName(),
					Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
		}

		// add global functions
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// Methods directly inside a class or interface definition are skipped; only entities
			// with subtype "function" are kept.
			if ((method.getParent() != null && IS_CLASS_OR_INTERFACE_DEFINITION.test(method.getParent()))
					|| !"function".equals(method.getSubtype())) {
				continue;
			}
			extractedTypes.add(new Type(createUniqueFunctionIdentifier(method.getName()), Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList()));
		}

		return CollectionUtils.sort(extractedTypes, Comparator.comparing(Type::getName));
	}

	/** Build a {@link Type} for the given class definition. */
	private static Type buildClassOrInterfaceType(String uniformPath, ShallowEntity classDefinition)
			throws SolmeRioException {
		/** Obtain the tokens of the class definition header, excluding any nested entities */
		List<IToken> classOrInterfaceDefinitionTokens = classDefinition.ownStartTokens();

		/** find the id of the inherited class, if one exists */
		int inheritingIndex = TokenStreamUtils.firstTokenOfTypeSequence(classOrInterfaceDefinitionTokens, 0,
				new ETokenType[] { ETokenType.INHERITING, ETokenType.FROM });
		List<String> supertypes = Collections.emptyList();
		// The supertype is the token two positions after INHERITING, i.e. right after FROM; the
		// size check guards a header ending at FROM.
		if (inheritingIndex != -1 && classOrInterfaceDefinitionTokens.size() > inheritingIndex + 2) {
			String supertype = classOrInterfaceDefinitionTokens.get(inheritingIndex + 2).getText();
			supertypes = Collections.singletonList(supertype);
		}

		List<MethodSignature> methods = new ArrayList<>();
		methods.addAll(extractMethodDefinitionSignaturesFromClassDefinition(classDefinition));
		methods.addAll(extractMethodAliasSignaturesFromClassDefinition(classDefinition));

		String typeName = AbapTypeNameUtils.buildTypeName(uniformPath, classDefinition);
		List<AttributeDefinition> attributes = extractAttributesFromClassDefinition(classDefinition);
		Type classOrInterfaceType = new Type(typeName, attributes, supertypes, methods);
		return classOrInterfaceType;
	}

	/**
	 * Extract all attributes defined in the class definition as ({@link AttributeDefinition}). ABAP has
	 * <ul>
	 * <li>Class attributes starting with <code>CLASS-DATA</code></li>
	 * <li>Instance attributes starting with <code>DATA</code></li>
	 * </ul>
	 */
	private static List<AttributeDefinition> extractAttributesFromClassDefinition(ShallowEntity classDefinition) {
		List<AttributeDefinition> attributes = new ArrayList<>();
		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.ATTRIBUTE)) {

			List<IToken> tokens = attributeEntity.ownStartTokens();
			if (tokens.isEmpty()) {
				continue;
			}

			// The trailing DOT is dropped so it is not taken into the type name.
			if (TokenStreamUtils.endsWith(tokens, ETokenType.DOT)) {
				tokens = tokens.subList(0, tokens.size() - 1);
			}

			// Required shape is DATA|CLASS-DATA name TYPE ...; attributes declared with LIKE or
			// other forms are skipped.
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.CLASS_DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)) {
				// we're only interested in attributes declared with TYPE
				continue;
			}

			// The first modifier is always the declaring keyword, DATA or CLASS_DATA.
			List<ETokenType> modifiers = new ArrayList<>(Collections.singletonList(tokens.get(0).getType()));
			// Index 3 is the first token after TYPE; a copy is made because removeModifierTokens
			// mutates the list.
			List<IToken> typeTokens = new ArrayList<>(CollectionUtils.subListFrom(tokens, 3));
			modifiers.addAll(removeModifierTokens(typeTokens));

			String type = extractTypeName(typeTokens);

			String name = tokens.get(1).getText();
			attributes.add(new AttributeDefinition(name, type, modifiers));
		}

		return attributes;
	}

	/**
	 * Flatten a provided token sequence into a string representing the type name. If there are fewer than three
	 * tokens and the first one is a keyword or identifier, its text is used. If the first three tokens are a keyword
	 * or identifier, a member type accessor (like <code>=&gt;</code>) and another keyword or identifier, these three
	 * token texts are combined. Otherwise all given token texts are combined. Combined names are converted to lower
	 * case as ABAP is case-insensitive.
	 */
	private static String extractTypeName(List<IToken> typeTokens) {
		// Accesses index 0 without a size check, so an empty list after modifier removal would
		// throw here.
		if (typeTokens.size() < 3
				&& IDENTIFIER_OR_KEYWORD.contains(typeTokens.get(0).getType().getTokenClass())) {
			// The single-token case keeps its original case, unlike the lowercased combined forms.
			return typeTokens.get(0).getText();
		} else if (IDENTIFIER_OR_KEYWORD.contains(typeTokens.get(0).getType().getTokenClass())
				&& TYPE_MEMBER_TYPE_ACCESSOR.contains(typeTokens.get(1).getType())
				&& IDENTIFIER_OR_KEYWORD.contains(typeTokens.get(2).getType().getTokenClass())) {
			// E.g. tokens zcl_a, =>, ty_b give "zcl_a => ty_b", lowercased and joined with spaces.
			return TokenStreamTextUtils.concatTokenTexts(typeTokens.subList(0, 3), " ").toLowerCase();
		} else {
			return TokenStreamTextUtils.concatTokenTexts(typeTokens, " ").toLowerCase();
		}
	}

	/**
	 * Remove any modifier and auxiliary token types like <code>[read-only] [range of] [[standard|sorted|hashed] table of]
	 * [line of] [ref to]</code> from the given token sequence, and return the extracted modifiers as token types
	 * <code>READ_ONLY</code>, <code>RANGE</code>, <code>TABLE</code>, <code>LINE</code> and <code>REF</code> from the
	 * given token stream.
	 */
	private static List<ETokenType> removeModifierTokens(List<IToken> typeTokens) {
		List<ETokenType> modifiers = new ArrayList<>();

		// Each sequence is removed wherever it first occurs, not only at the start, so later
		// checks run on the shortened list.
		if (removeSequence(typeTokens, ETokenType.READ_ONLY)) {
			modifiers.add(ETokenType.READ_ONLY);
		}

		if (removeSequence(typeTokens, ETokenType.RANGE, ETokenType.OF)) {
			modifiers.add(ETokenType.RANGE);
		}

		// The specific table kinds are tried before bare TABLE OF; otherwise STANDARD, SORTED or
		// HASHED would be left in the type tokens.
		if (removeSequence(typeTokens, ETokenType.STANDARD, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.SORTED, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.HASHED, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.TABLE, ETokenType.OF)) {
			modifiers.add(ETokenType.TABLE);
		}

		if (removeSequence(typeTokens, ETokenType.LINE, ETokenType.OF)) {
			modifiers.add(ETokenType.LINE);
		}

		if (removeSequence(typeTokens, ETokenType.REF, ETokenType.TO)) {
			modifiers.add(ETokenType.REF);
		}

		return modifiers;
	}

	/** Remove the given sequence of token types from the provided list of tokens */
	static boolean removeSequence(List<IToken> tokens, ETokenType... typeSequence) {
		// Only the first occurrence is removed; later repeats of the sequence stay in the list.
		int start = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, typeSequence);
		if (start != -1) {
			int end = start + typeSequence.length;
			for (int i = start; i < end; ++i) {
				// we always remove at the start index, as the following tokens move up
				tokens.remove(start);
			}
			return true;
		}
		return false;
	}

	/** Extract method signature from the given class definition */
	private static Collection<DetailedMethodSignature> extractMethodDefinitionSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<DetailedMethodSignature> methods = new ArrayList<>();
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.METHOD)) {

			if (!"method declaration".equals(methodEntity.getSubtype())) {
				continue;
			}

			List<TypedVariable> parameters = new AbapLanguageFeatureParser()
					.getTypeInfoForMethodParameters(methodEntity, methodEntity.includedTokens());

			// Modifiers are listed in the order they occur in the header; only REDEFINITION and
			// ABSTRACT are collected.
			List<ETokenType> modifiers = CollectionUtils.map(TokenStreamUtils.findAll(methodEntity.ownStartTokens(),
					METHOD_MODIFIER_TOKEN_TYPES), index -> methodEntity.ownStartTokens().get(index).getType());

			// The return type is passed as null, since no return type is extracted from the
			// declaration.
			methods.add(new DetailedMethodSignature(methodEntity.getName(), modifiers, null, parameters,
					MethodSignature.EMethodType.METHOD));
		}
		return methods;
	}

	/** Extract method alias signature from the given class definition as signature for this class */
	private static Collection<AliasMethodSignature> extractMethodAliasSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<AliasMethodSignature> methods = new ArrayList<>();
		for (ShallowEntity aliasStatement : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.META)) {
			if (!TokenStreamUtils.hasTokenTypeSequence(aliasStatement.ownStartTokens(), 0, ETokenType.ALIASES,
					ETokenType.IDENTIFIER, ETokenType.FOR, ETokenType.IDENTIFIER, ETokenType.TILDE,
					ETokenType.IDENTIFIER, ETokenType.DOT)) {
				// we only match patterns of
				// 0: ALIASES
				// 1: IDENTIFIER
				// 2: FOR
				// 3: IDENTIFIER
				// 4: TILDE
				// 5: IDENTIFIER
				// 6: DOT
				continue;
			}

			// Indices 1, 3 and 5 follow the matched ALIASES name FOR intf~method pattern.
			String implementedMethodName = aliasStatement.ownStartTokens().get(1).getText();
			String interfaceName = aliasStatement.ownStartTokens().get(3).getText();
			String interfaceMethodName = aliasStatement.ownStartTokens().get(5).getText();

			methods.add(new AliasMethodSignature(implementedMethodName, interfaceName, interfaceMethodName));
		}
		return methods;
	}

	/**
	 * Returns the unique identifier for a function with the given name, i.e. the upper-cased name followed by
	 * <code>@function</code>.
	 */
	public static String createUniqueFunctionIdentifier(String functionName) {
		// E.g. "my_func" becomes "MY_FUNC@function"; upper-casing makes lookups case-insensitive,
		// matching ABAP names.
		return functionName.toUpperCase() + "@function";
	}
}
