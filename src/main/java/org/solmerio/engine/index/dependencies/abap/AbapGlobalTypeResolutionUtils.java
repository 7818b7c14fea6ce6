package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.type.AliasMethodSignature;
import org.solmerio.engine.index.dependencies.type.DetailedMethodSignature;
import org.solmerio.engine.index.dependencies.type.MethodSignature;
import com.melnevo.index.dependencies.type.Type;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Offers an implementation for a global type resolution and type lookup.
 * ABAP-specific.
 */
public class AbapGlobalTypeResolutionUtils {

	/** Tokens of an instance method call. */
	private static final ETokenType[] INSTANCE_METHOD_CALL_SEQUENCE = new ETokenType[] {
			ETokenType.IDENTIFIER,
			ETokenType.ARROW,
			ETokenType.IDENTIFIER,
			ETokenType.LPAREN
	};

	/** Tokens of an instance method call through an interface, e.g. {@code lo_object->if_foo~get_bar(} */
	private static final ETokenType[] INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE = new ETokenType[] {
			ETokenType.IDENTIFIER,
			ETokenType.ARROW,
			ETokenType.IDENTIFIER,
			ETokenType.TILDE,
			ETokenType.IDENTIFIER,
			ETokenType.LPAREN
	};

	/** Tokens for detecting a constructor call e.g.
	 *      {@code lr_class = NEW lcl_my_class( ).}
	 */
	static final ETokenType[] CONSTRUCTOR_CALL_SEQUENCE = new ETokenType[] {
			ETokenType.NEW,
			ETokenType.IDENTIFIER,
			ETokenType.LPAREN
	};

	/** Tokens for an inline data declaration i.e. {@code DATA(lr_instance) = ...} */
	private static final ETokenType[] INLINE_DATA_DECLARATION_SEQUENCE = new ETokenType[] {
			ETokenType.DATA,
			ETokenType.LPAREN,
			ETokenType.IDENTIFIER,
			ETokenType.RPAREN,
			ETokenType.EQ
	};

	/** Implicit type name for local data references. */
	static final String IMPLICIT_TYPE = "#";

	/** RegExp pattern for a member which is referenced from a type. */
	static final Pattern MEMBER_PATTERN = Pattern.compile("(\\S+)\\s*(->|=>|~)\\s*(\\S+)");

	/** Pattern for a component of a structure, e.g. NAME-VORNAME. */
	private static final Pattern COMPONENT_OF_STRUCT_PATTERN = Pattern.compile("(.*?)-[^>].*");

	private AbapGlobalTypeResolutionUtils() {
		// not intended to be instantiated
	}

	/**
	 * Creates a global type resolution for the given {@link ShallowEntity shallow entities}
	 * and resolves {@code dynamicType} types with {@code ABAP} specific postprocessing.
	 *
	 * @see #fixDynamicTypes
	 */
	static ITypeResolution createGlobalTypeResolution(List<ShallowEntity> entities, ITypeLookupEnvironment typeLookupEnvironment) {
		// The lookups are changed in place after the tracker builds them, so the returned
		// resolution already holds the fixed types.
		ITypeResolution typeResolution = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP).createTypeResolution(entities);
		fixDynamicTypes(typeResolution.getAllTypeLookups(), typeLookupEnvironment);

		return typeResolution;
	}

	/**
	 * Performs postprocessing on {@link ScopedTypeLookup type lookups}: looks for all typed variables for which the
	 * type was not resolved, i.e. {@code dynamicType}, and tries to replace them with the resolved type.
	 */
	private static void fixDynamicTypes(Set<ScopedTypeLookup> allTypeLookups, ITypeLookupEnvironment typeLookupEnvironment) {
		for (ScopedTypeLookup dynamicTypeLookup : allTypeLookups) {
			// Sorting by start offset fixes earlier declarations first. A later declaration
			// calling a method on an earlier inline variable then sees that variable's resolved
			// type in the same lookup instead of dynamicType, which would make the instance-call
			// fix give up.
			List<TypedVariable> unknownTypedVariables = extractVariablesWithUnknownType(dynamicTypeLookup);

			for (TypedVariable currentUnknownType : unknownTypedVariables) {
				fixUnknownTypeInDynamicTypeLookup(currentUnknownType, dynamicTypeLookup, typeLookupEnvironment);
			}
		}
	}

	/**
	 * Looks for the first recognized code pattern in which the type of the variable
	 * is used e.g. declaration or method call, to resolve the type.
	 */
	private static void fixUnknownTypeInDynamicTypeLookup(TypedVariable currentUnknownType, ScopedTypeLookup dynamicTypeLookup, ITypeLookupEnvironment typeLookupEnvironment) {
		// Token layout of an inline declaration is DATA, "(", name, ")", "=" at indexes 0 to 4.
		// Every index used below counts from there: NEW at 5 with the class at 6; variable at 5
		// with the method at 7; variable at 5, interface at 7 and method at 9.
		List<IToken> declaringTokens = currentUnknownType.getDeclaringEntity().ownStartTokens();
		if (!TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 0, INLINE_DATA_DECLARATION_SEQUENCE)) {
			// Not an inline data declaration
			return;
		}

		// the right-hand side of the inline declaration starts at token 5
		if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, CONSTRUCTOR_CALL_SEQUENCE)) {
			// Inline Data Declaration & Constructor e.g. DATA( foo ) = NEW my_class( ).
			String typeName = declaringTokens.get(6).getText();

			// "#" names no class, so the variable keeps dynamicType rather than getting "#" as its
			// type.
			if (typeName.equals(IMPLICIT_TYPE)) {
				// don't try to fix references to the implicit type
				return;
			}

			// The entry is replaced under the same variable name, keeping the original modifiers
			// and declaring entity.
			dynamicTypeLookup.putTypeInfo(
					currentUnknownType.getVariableName(),
					new TypedVariable(currentUnknownType.getVariableName(), typeName, currentUnknownType.getModifiers(),
					currentUnknownType.getDeclaringEntity()));
		} else if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, INSTANCE_METHOD_CALL_SEQUENCE)) {
			// The plain call sequence needs LPAREN at index 8. An interface call has TILDE there,
			// so the two branches never both match.
			fixDataTypeForInstanceMethodCall(currentUnknownType, declaringTokens, dynamicTypeLookup, typeLookupEnvironment);
		} else if (TokenStreamUtils.hasTokenTypeSequence(declaringTokens, 5, INSTANCE_INTERFACE_METHOD_CALL_SEQUENCE)) {
			// Only the interface named at index 7 is used here; the variable's own type at index 5
			// is not consulted.
			fixDataTypeFromFixedTargetDynamicCall(currentUnknownType, declaringTokens, dynamicTypeLookup, typeLookupEnvironment);
		}
	}

	/**
	 * Returns a list of all variables for which the type is unknown i.e. {@code dynamicType}, sorted by the start
	 * offset of their declaring entity.
	 */
	private static List<TypedVariable> extractVariablesWithUnknownType(ScopedTypeLookup typeLookup) {
		// Unresolved variables are recognized only by the literal type name "dynamicType".
		return typeLookup.getAllVariables().stream().map(typeLookup::getTypeInfo)
				.filter(variable -> variable.getTypeName().equals("dynamicType"))
				.sorted(Comparator.comparing(typedVariable -> typedVariable.getDeclaringEntity().getStartOffset()))
				.collect(Collectors.toList());
	}

	/**
	 * Resolves method return types for calls in the form
	 * {@code inline_data = lo_class->get_foo( ).}
	 * <p>
	 * Only supports method calls nested one level deep.
	 */
	private static void fixDataTypeForInstanceMethodCall(TypedVariable currentUnknownType, List<IToken> declaringTokens, ScopedTypeLookup dynamicTypeLookup,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// get the name of the type associated with the variable
		TypedVariable calledTypeVariable = dynamicTypeLookup.getTypeInfo(declaringTokens.get(5).getText());

		// A null result means the variable is not known in this lookup.
		if (calledTypeVariable == null || "dynamicType".equals(calledTypeVariable.getTypeName())) {
			// requires a known type for calling the method
			return;
		}

		// For example "ref to zcl_foo" becomes "ZCL_FOO", which is then looked up as the name
		// joined by "@" to the object kind.
		String calledTypeName = stripRefTo(calledTypeVariable.getTypeName()).toUpperCase();

		// try to find the type of the variable
		Type calledType = typeLookupEnvironment.lookupType(calledTypeName + "@" + EAbapObjectType.CLAS);
		// The class kind is tried before the interface kind, so a class wins when both exist under
		// one name.
		if (calledType == null) {
			calledType = typeLookupEnvironment.lookupType(calledTypeName + "@" + EAbapObjectType.INTF);
			if (calledType == null) {
				// type could not be determined or is a system class that is not indexed
				return;
			}
		}

		Optional<String> returnType = getCalledMethodReturnType(declaringTokens.get(7).getText(), calledType, typeLookupEnvironment);
		if (returnType.isPresent()) {
			dynamicTypeLookup.putTypeInfo(currentUnknownType.getVariableName(), new TypedVariable(
					currentUnknownType.getVariableName(), returnType.get(),
					currentUnknownType.getModifiers(),
					currentUnknownType.getDeclaringEntity()));
		}
	}

	/** Get type for calls in the form {@code inline_data = lo_object->if_foo~get_foo( ).} */
	private static void fixDataTypeFromFixedTargetDynamicCall(TypedVariable currentUnknownType, List<IToken> declaringTokens, ScopedTypeLookup dynamicTypeLookup,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// Look up the referenced interface
		Type calledType = typeLookupEnvironment.lookupType(declaringTokens.get(7).getText().toUpperCase() + "@" + EAbapObjectType.INTF);

		if (calledType == null) {
			return;
		}

		Optional<String> returnType = getCalledMethodReturnType(declaringTokens.get(9).getText(), calledType, typeLookupEnvironment);
		if (returnType.isPresent()) {
			dynamicTypeLookup
					.putTypeInfo(currentUnknownType.getVariableName(), new TypedVariable(currentUnknownType.getVariableName(), returnType.get(),
							currentUnknownType.getModifiers(), currentUnknownType.getDeclaringEntity()));
		}
	}

	/** Returns the return type of the method associated with a type. */
	private static Optional<String> getCalledMethodReturnType(String methodName, Type calledType, ITypeLookupEnvironment typeLookupEnvironment) {
		return getMethodReturnType(getCalledMethodSignature(methodName, calledType, typeLookupEnvironment));
	}

	/** Returns the return type of the given method signature, if any. */
	static Optional<String> getMethodReturnType(Optional<DetailedMethodSignature> calledMethodSignature) {
		if (!calledMethodSignature.isPresent()) {
			// method or class could not be resolved
			return Optional.empty();
		}

		// search for a returning parameter in the called method signature
		Optional<TypedVariable> returnType = calledMethodSignature.get().parameters.stream().filter(parameter -> parameter.hasModifier(ETokenType.RETURNING))
				.findAny();

		// If several RETURNING parameters were present, findAny would return any one of them; none
		// means the method has no return value.
		if (!returnType.isPresent()) {
			// no return value
			return Optional.empty();
		}

		// For example "ref to zcl_bar" becomes "zcl_bar".
		String returnTypeName = stripRefTo(returnType.get().getTypeName());

		// RETURN can potentially also point to a component of a structure
		Matcher m = COMPONENT_OF_STRUCT_PATTERN.matcher(returnTypeName);
		// The match uses the first "-" that is not followed by ">", so "ZSTRUCT-FIELD" gives
		// "ZSTRUCT" and "A-B-C" gives "A". A reference like "lo_obj->attr" is never split at its
		// arrow.
		if (m.matches()) {
			returnTypeName = m.group(1);
		}

		return Optional.of(returnTypeName);
	}

	/** Returns the {@link DetailedMethodSignature} for the method name and {@link Type}. */
	static Optional<DetailedMethodSignature> getCalledMethodSignature(String methodName, Type calledType, ITypeLookupEnvironment typeLookupEnvironment) {
		// Method names compare case-insensitively, and a null method list counts as empty.
		MethodSignature implementingMethod = CollectionUtils
				.getAny(CollectionUtils.filter(Optional.ofNullable(calledType.getMethods()).orElse(Collections.emptyList()),
						method -> method.methodName.equalsIgnoreCase(methodName)));

		// Missing methods and REDEFINITION signatures are searched in supertypes. If none is found
		// there, the result is empty and the redefinition itself is not returned.
		if (implementingMethod == null
				|| (implementingMethod instanceof DetailedMethodSignature
						&& ((DetailedMethodSignature) implementingMethod).modifiers.contains(ETokenType.REDEFINITION))) {
			// signature may be in supertype
			Optional<DetailedMethodSignature> calledSignature = getMethodSignatureFromSupertype(methodName, calledType, typeLookupEnvironment);
			if (calledSignature.isPresent()) {
				return calledSignature;
			}
		} else {
			// Signatures that are neither detailed nor aliases resolve to empty.
			if (implementingMethod instanceof DetailedMethodSignature) {
				return Optional.of((DetailedMethodSignature) implementingMethod);
			} else if (implementingMethod instanceof AliasMethodSignature) {
				// Method is an alias, so resolve the real method
				AliasMethodSignature alias = (AliasMethodSignature) implementingMethod;

				// Find method in the referenced type based on alias
				Optional<Type> referencedType = lookupType(alias.referencedType, typeLookupEnvironment, EAbapObjectType.ALL_OO_TYPES);
				if (!referencedType.isPresent()) {
					// type could not be found
					return Optional.empty();
				}

				// The aliased method is resolved recursively, so an alias of an alias is followed
				// as well.
				return getCalledMethodSignature(alias.referencedMethod, referencedType.get(), typeLookupEnvironment);
			}
		}

		// Type or method could not be resolved
		return Optional.empty();
	}

	/** Attempts to resolve the signature of the method on the supertypes of a type. */
	private static Optional<DetailedMethodSignature> getMethodSignatureFromSupertype(String methodName, Type calledType,
			ITypeLookupEnvironment typeLookupEnvironment) {
		// A null supertype list counts as empty. Supertypes are tried in list order, and the first
		// one that yields a signature wins.
		for (String supertypeName : Optional.ofNullable(calledType.getSuperTypes()).orElse(Collections.emptyList())) {
			Optional<Type> supertype = lookupType(supertypeName, typeLookupEnvironment, EAbapObjectType.ALL_OO_TYPES);
			if (!supertype.isPresent()) {
				continue;
			}

			Optional<DetailedMethodSignature> calledSignature = getCalledMethodSignature(methodName, supertype.get(), typeLookupEnvironment);
			if (calledSignature.isPresent()) {
				return calledSignature;
			}
		}
		return Optional.empty();
	}

	/** Looks for a type of any of the given objectTypes with the given name in the {@link ITypeLookupEnvironment}. */
	public static Optional<Type> lookupType(String name, ITypeLookupEnvironment typeLookupEnvironment, EnumSet<EAbapObjectType> possibleObjectTypes) {
		// EnumSet iterates in the enum's declaration order, so when a name exists under several
		// kinds, the earliest declared kind wins.
		for (EAbapObjectType objectType : possibleObjectTypes) {
			UniqueAbapElementName elementName = new UniqueAbapElementName(name, objectType);
			Type type = typeLookupEnvironment.lookupType(elementName.getUniqueName());
			if (type != null) {
				return Optional.ofNullable(type);
			}
		}
		return Optional.empty();
	}

	/**
	 * Finds the type declared under the given uniform path, searching within the class, interface or function group
	 * that contains the referencing type.
	 *
	 * @param typeName           The name of the type to find.
	 * @param parsedUniformPath  The parsed uniform path of the referencing type.
	 * @param typeLookupEnvironment The type lookup environment.
	 * @return An Optional containing the found Type, or empty if not found.
	 */
	public static Optional<Type> findType(String typeName, ParsedAbapElementPath parsedUniformPath, ITypeLookupEnvironment typeLookupEnvironment) {
		// By default the element itself is the outer type. Classes and interfaces use their class
		// name with the element's own kind, and function groups use the group with kind FUGR.
		UniqueAbapElementName outerType = parsedUniformPath.getElementName();

		if (parsedUniformPath.isClassOrInterface()) {
			outerType = new UniqueAbapElementName(parsedUniformPath.getClassName(), parsedUniformPath.getElementName().getObjectType());
		} else if (parsedUniformPath.isFunctionGroup()) {
			outerType = new UniqueAbapElementName(parsedUniformPath.getFunctionGroup(), EAbapObjectType.FUGR);
		}

		return findType(typeName, outerType.getUniqueName(), typeLookupEnvironment);
	}

	/**
	 * Finds the type declared under the given path, searching within outer types if necessary.
	 */
	public static Optional<Type> findType(String typeName, String outerTypeName, ITypeLookupEnvironment typeLookupEnvironment) {
		// Search order: explicit member syntax, then inner types of the outer type, then global
		// data types, then the next outer path level.
		Optional<Type> type = findTypeIfMemberOfClassOrInterface(typeName, typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		type = findInnerTypeInType(outerTypeName, typeName, typeLookupEnvironment);
		if (type.isPresent()) {
			return type;
		}

		type = lookupType(typeName, typeLookupEnvironment, EAbapObjectType.ALL_ABAP_DATA_TYPES);
		if (type.isPresent()) {
			return type;
		}

		// An outer name "A.B.C" is retried as "A.B" and then "A". Recursion stops once no "."
		// remains.
		if (outerTypeName.contains(".")) {
			return findType(typeName, StringUtils.removeLastPart(outerTypeName, '.'), typeLookupEnvironment);
		}

		return Optional.empty();
	}

	/**
	 * Finds the inner type given explicitly as {@code ABC=>XYZ}, {@code ABC->XYZ} or {@code ABC~XYZ}.
	 */
	private static Optional<Type> findTypeIfMemberOfClassOrInterface(String typeName, ITypeLookupEnvironment typeLookupEnvironment) {
		// The first group is greedy, so the split is at the last operator: "A=>B=>C" gives outer
		// "A=>B", operator "=>" and inner "C".
		Matcher m = MEMBER_PATTERN.matcher(typeName);

		if (!m.matches()) {
			return Optional.empty();
		}

		String outerTypeName = m.group(1);
		String accessOperator = m.group(2);
		String innerTypeName = m.group(3);

		EnumSet<EAbapObjectType> possibleOuterTypeKinds = EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF);
		// A "~" access can only go through an interface.
		if (accessOperator.equals("~")) {
			possibleOuterTypeKinds = EnumSet.of(EAbapObjectType.INTF);
		}

		Optional<Type> outerType = lookupType(outerTypeName, typeLookupEnvironment, possibleOuterTypeKinds);

		if (!outerType.isPresent()) {
			return Optional.empty();
		}

		// EnumSet yields CLAS, INTF and TYPE in enum declaration order, not in the order written
		// here. The inner name is built from the resolved outer type's name rather than from the
		// matched text.
		for (var typeKind : EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF, EAbapObjectType.TYPE)) {
			String localTypeName = AbapTypeNameUtils.buildInnerTypeName(outerType.get().getName(), innerTypeName, typeKind);

			if (typeLookupEnvironment.isKnownType(localTypeName)) {
				return Optional.of(typeLookupEnvironment.lookupType(localTypeName));
			}
		}

		return Optional.empty();
	}

	/**
	 * Looks up an inner type of the given outer type.
	 * <p>
	 * Uses {@link AbapTypeNameUtils#buildInnerTypeName(String, String, EAbapObjectType)} to build the name of the
	 * inner type.
	 */
	private static Optional<Type> findInnerTypeInType(String outerTypeName, String innerTypeName, ITypeLookupEnvironment typeLookupEnvironment) {
		// Same kind order as in the member lookup, because EnumSet iterates by declaration order.
		for (var typeKind : EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF, EAbapObjectType.TYPE)) {
			String localTypeName = AbapTypeNameUtils.buildInnerTypeName(outerTypeName, innerTypeName, typeKind);

			if (typeLookupEnvironment.isKnownType(localTypeName)) {
				return Optional.of(typeLookupEnvironment.lookupType(localTypeName));
			}
		}

		return Optional.empty();
	}

	/** Strips the prefix {@code ref to } from a type name. */
	static String stripRefTo(String referenceTypeName) {
		return StringUtils.stripPrefix(referenceTypeName, "ref to ");
	}

	/** Returns the name referenced by a string literal or an identifier. */
	public static String getReferencedAbapName(IToken token) {
		String tokenText = token.getText();
		// The length check keeps a one-character literal from reaching substring(1, 0), which
		// would throw. For example "'ZCL_FOO'" becomes "ZCL_FOO", trimmed.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL && tokenText.length() >= 2) {
			return tokenText.substring(1, tokenText.length() - 1).trim();
		}
		// For example "@lv_name" becomes "lv_name".
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER && tokenText.startsWith("@")) {
			return StringUtils.stripPrefix(tokenText, "@").trim();
		}

		return tokenText;
	}
}
