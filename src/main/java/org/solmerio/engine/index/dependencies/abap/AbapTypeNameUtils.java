package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.AbstractMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains logic and string constants to calculate unique type names (identifier) for ABAP entities. This has to be
 * coordinated between the type extractor (storing) and the dependency extractor (accessing).
 */
/* package */ final class AbapTypeNameUtils {

	private static final Map<String, EAbapObjectType> SUBTYPE_TO_OBJECTTYPE_MAP = Stream.of(
			new AbstractMap.SimpleEntry<>("interface definition", EAbapObjectType.INTF),
			new AbstractMap.SimpleEntry<>("class definition", EAbapObjectType.CLAS),
			new AbstractMap.SimpleEntry<>("types", EAbapObjectType.TYPE)).collect(Collectors.toMap(
					AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

	/** Separator used between outer type and inner type */
	private static final String INNER_TYPE_SEPARATOR = ".";

	/** A private constructor to avoid instantiation. */
	private AbapTypeNameUtils() {
		// empty
	}

	/**
	 * Calculates a unique type name from a shallow entity representing a nested type. The type name uses the unique
	 * name of the containing function group of include. If the file contains only a single class, then the type is
	 * considered a top-level type and only the class name is used as type name. Note that the type name does and not
	 * have to match the type name used by the shallow parser. The shallow parser does not guarantee unique names (in
	 * order to be robust for malformed or partially analyzed code). However, this is not a problem, since this is only
	 * used for stored/indexed types.
	 */
	public static String buildTypeName(String uniformPath, ShallowEntity typeEntity) throws SolmeRioException {
		// Throws if the entity has no usable name; the assertion inside rejects subtypes missing
		// from the map.
		String typeName = getTypeEntityName(typeEntity);
		EAbapObjectType typeKind = SUBTYPE_TO_OBJECTTYPE_MAP.get(typeEntity.getSubtype());
		ParsedAbapElementPath pathOfContainingElement = new ParsedAbapElementPath(uniformPath, false);
		UniqueAbapElementName elementName = pathOfContainingElement.getElementName();
		// Object names from the path are compared uppercase, so the entity name is uppercased
		// first. A type with the same name and kind as the file's own element is top-level and
		// gets no inner suffix.
		if (typeName.toUpperCase().equals(elementName.getObjectName()) && typeKind == elementName.getObjectType()) {
			return elementName.getUniqueName();
		}
		// Every other type is nested inside the element given by the uniform path.
		return buildInnerTypeName(pathOfContainingElement, typeName, typeKind);
	}

	/**
	 * Builds the unique type name for an inner type. Note that this has to be coordinated with the dependency
	 * extractor, since it has to find exactly the same type for dependencies (but of course these do not have to match
	 * the types definitions used in the code, as long as they resolve to the same entry).
	 * 
	 * @param outerTypeUniqueName
	 *            The fully technical name of the outer type (as it is used for the uniform path), e.g.
	 *            <code>CLAS/CL_EXAMPLE_CLASS</code> or <code>PROG/ZA_EXAMPLE_PROGRAM</code>
	 * @param innerTypeName
	 *            The identifier name. Note that that this uses the identifier name, not the technical type name, e.g.
	 *            <code>TY_EXAMPLE_DATA</code>
	 * @param innerTypeKind
	 *            The object type for the inner type
	 * @return The unique name consisting of the <code>outerTypeUniqueName</code> suffixed with the
	 *         <code>innerTypeName</code>
	 */
	public static String buildInnerTypeName(String outerTypeUniqueName, String innerTypeName,
			EAbapObjectType innerTypeKind) {
		// Uppercasing makes storing and lookup agree regardless of source casing. Example:
		// "CLAS/CL_X", "ty_data", TYPE gives "CLAS/CL_X.TY_DATA@TYPE"; with a null kind the result
		// is "CLAS/CL_X.TY_DATA".
		String fullInnerTypeName = innerTypeName.toUpperCase();
		if (innerTypeKind != null) {
			fullInnerTypeName += "@" + innerTypeKind.name();
		}
		return outerTypeUniqueName + INNER_TYPE_SEPARATOR + fullInnerTypeName;
	}

	/**
	 * Builds the unique type name for an inner type, considering that the current element (i.e. the context in which
	 * the innerTypeName is used) might be a class, interface, or function group. Note that this has to be coordinated
	 * with the dependency extractor, since it has to find exactly same type when looking up dependencies.
	 * 
	 * @param pathOfContainingElement
	 *            A parsed uniform path of the element where local type is declared (e.g. for local types inside
	 *            classes, the parsed uniform path shoud point to class, not the implementation)
	 * @param localTypeName
	 *            The identifier name of the local type.
	 * @param localTypeKind
	 *            The object type for the inner type
	 * @return The unique name for referencing the local type from uniquely identified containing entity.
	 */
	public static String buildInnerTypeName(ParsedAbapElementPath pathOfContainingElement, String localTypeName,
			EAbapObjectType localTypeKind) {
		String outerTypeUniqueName;
		UniqueAbapElementName elementName = pathOfContainingElement.getElementName();
		// Classes and interfaces are keyed by the class name, so local types in an implementation
		// resolve to the same name as those in the definition.
		if (pathOfContainingElement.isClassOrInterface()) {
			// We have to set the object type, since the path does not carry the information for classes
			elementName = new UniqueAbapElementName(pathOfContainingElement.getClassName(),
					pathOfContainingElement.getElementName().getObjectType());
		} else if (pathOfContainingElement.isFunctionGroup()) {
			// We have to set the object type, since the path parser would give us the function module name (but we want
			// it to be assigned to outer function group)
			elementName = new UniqueAbapElementName(pathOfContainingElement.getFunctionGroup(), EAbapObjectType.FUGR);
		}

		// Function groups replace the element name, so all modules of a group share one outer
		// name.
		outerTypeUniqueName = elementName.getUniqueName();
		return buildInnerTypeName(outerTypeUniqueName, localTypeName, localTypeKind);
	}

	/** Calculates the name associated with the type entity. */
	private static String getTypeEntityName(ShallowEntity typeEntity) throws SolmeRioException {
		// Guards both later branches; any other subtype would yield a null kind in buildTypeName.
		CCSMAssert.isTrue(SUBTYPE_TO_OBJECTTYPE_MAP.keySet().contains(typeEntity.getSubtype()),
				"Entity of subtype " + typeEntity.getSubtype() + " not expected as type entity");

		// If type entity has a name assigned, we can simply use it
		if (typeEntity.getName() != null) {
			// Uppercased to match the uppercase comparison in buildTypeName and the suffix built
			// in buildInnerTypeName.
			return typeEntity.getName().toUpperCase();
		}

		// The interfaces entities do not have name assigned by shallow parser. Thus, we use second token of entity.
		if (TokenStreamUtils.startsWith(typeEntity.ownStartTokens(), ETokenType.TYPES, ETokenType.IDENTIFIER)) {
			// Index 1 is safe because startsWith has just checked for at least two tokens.
			return typeEntity.ownStartTokens().get(1).getText().toUpperCase();
		}

		// Reached for map subtypes with neither a name nor a leading "TYPES identifier".
		throw new SolmeRioException("Unable to identify name of type entity " + typeEntity);

	}
}
