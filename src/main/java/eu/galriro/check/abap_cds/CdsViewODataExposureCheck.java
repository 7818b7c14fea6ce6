/*
 * Reports custom CDS entities that a service definition exposes, or that a view or metadata
 * extension references as value help, whose access control does not restrict reads. execute picks
 * the reference source by file kind, and findUnprotectedEntities keeps only custom names and
 * classifies each one through findAccessControlProblem, which looks up AccessControlPhase results
 * by lower-cased entity name. An entity counts as protected when one of its access controls has a
 * WHERE without inheritance, or when following INHERITING CONDITIONS chains reaches such an access
 * control or a trusted entity. Otherwise one finding with one of four problem kinds is stored at
 * the referencing token.
 */
package eu.galriro.check.abap_cds;

import static eu.galriro.check.abap_cds.AbapCdsCheckUtils.isAbapCdsMetadataExtension;
import static eu.galriro.check.abap_cds.AbapCdsCheckUtils.isAbapCdsServiceDefinition;
import static eu.galriro.check.abap_cds.AbapCdsCheckUtils.isAbapCdsViewDefinition;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.EXPOSE;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.STRING_LITERAL;
import static eu.galriro.check.framework.shallowparser.TokenStreamTextUtils.hasSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequences;
import static org.solmerio.lib.commons.markup.MarkupUtils.formatAsSourceCode;
import static org.solmerio.lib.commons.string.StringUtils.stripPrefix;
import static org.solmerio.lib.commons.string.StringUtils.stripSuffix;

import eu.galriro.check.abap_cds.AccessControlPhase.AccessControlObject;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * Detects custom CDS entities that are directly exposed in OData services or used as value help for
 * other entities but whose access control does not restrict access. Entities obtaining their access
 * control via INHERITING CONDITIONS also count as problems if the inherited access control does not
 * restrict access.
 */
@Check(id = "cqse-cds-view-odata-exposure-check", //
		languages = { ELanguage.ABAP, ELanguage.ABAP_CDS }, //
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, //
		phases = AccessControlPhase.class)
public class CdsViewODataExposureCheck extends CheckImplementationBase {

	/** Option name used to reference this option */
	public static final String ADDITIONAL_CUSTOM_NAMESPACES_OPTION_NAME = "Additional custom namespaces";
	/** Option name used to reference this option */
	public static final String TRUSTED_INHERITED_ENTITIES_OPTION_NAME = "Trust inherited access control from entities";

	// Prefixes are compared case-insensitively against the start of entity names in
	// isCustomEntity, in addition to the fixed Y and Z prefixes.
	@CheckOption(name = ADDITIONAL_CUSTOM_NAMESPACES_OPTION_NAME, description = "Comma-separated list of additional namespace prefixes (e.g. /MYCUSTOM/) that should "
			+ "be treated as custom CDS views. By default, only views starting with Y or Z are considered custom.")
	private Set<String> additionalCustomNamespaces = Collections.emptySet();

	// Names are compared case-insensitively; reaching one of them while resolving inheritance
	// marks the whole chain as restricting access.
	@CheckOption(name = TRUSTED_INHERITED_ENTITIES_OPTION_NAME, description = "Entities whose access control is trusted when it is inherited via "
			+ "INHERITING CONDITIONS FROM ENTITY, one entity name per entry. Use this for entities outside the "
			+ "analyzed code, for example SAP standard entities, whose access control this check cannot inspect.")
	private Set<String> trustedInheritedEntities = Collections.emptySet();

	@Override
	public void execute() throws CheckException {
		// ABAP files are accepted by the check declaration but produce nothing here.
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return;
		}
		List<IToken> tokenList = context.getTokens(getCodeViewOption());

		// Service definitions are searched for exposed entities, views and metadata extensions for
		// value help entities; other CDS files produce no findings.
		if (isAbapCdsServiceDefinition(context)) {
			for (UnprotectedEntity entity : findUnprotectedEntities(findExposedEntities(tokenList))) {
				buildFinding(createExposedEntityMessage(entity), buildLocation().forToken(entity.reference().token()))
						.createAndStore();
			}
		} else if (isAbapCdsViewOrExtension()) {
			for (UnprotectedEntity entity : findUnprotectedEntities(findValueHelpEntities(tokenList))) {
				buildFinding(createValueHelpEntityMessage(entity), buildLocation().forToken(entity.reference().token()))
						.createAndStore();
			}
		}
	}

	private static String createExposedEntityMessage(UnprotectedEntity entity) {
		String entityName = formatAsSourceCode(entity.reference().entityName());
		// A switch expression over the enum must cover every constant, so a new problem kind needs
		// a case here and in createValueHelpEntityMessage.
		return switch (entity.problem()) {
		case MISSING_ACCESS_CONTROL -> "Exposed entity " + entityName + " has no access control object defined.";
		case ACCESS_CONTROL_WITHOUT_WHERE_CONDITION ->
			"Exposed entity " + entityName + " has access control without `WHERE` condition.";
		case MISSING_INHERITED_ACCESS_CONTROL -> "Exposed entity " + entityName + " inherits access control from "
				+ formatAsSourceCode(entity.requireInheritedEntity()) + ", which has no access control object defined.";
		case UNVERIFIABLE_INHERITED_ACCESS_CONTROL -> "Exposed entity " + entityName
				+ " inherits access control from " + formatAsSourceCode(entity.requireInheritedEntity())
				+ ", which is not analyzed.";
		};
	}

	private static String createValueHelpEntityMessage(UnprotectedEntity entity) {
		String entityName = formatAsSourceCode(entity.reference().entityName());
		return switch (entity.problem()) {
		case MISSING_ACCESS_CONTROL -> "Value help entity " + entityName + " has no access control object defined.";
		case ACCESS_CONTROL_WITHOUT_WHERE_CONDITION ->
			"Value help entity " + entityName + " has access control without `WHERE` condition.";
		case MISSING_INHERITED_ACCESS_CONTROL -> "Value help entity " + entityName + " inherits access control from "
				+ formatAsSourceCode(entity.requireInheritedEntity()) + ", which has no access control object defined.";
		case UNVERIFIABLE_INHERITED_ACCESS_CONTROL -> "Value help entity " + entityName
				+ " inherits access control from " + formatAsSourceCode(entity.requireInheritedEntity())
				+ ", which is not analyzed.";
		};
	}

	private List<UnprotectedEntity> findUnprotectedEntities(List<EntityReference> entityReferences) {
		List<UnprotectedEntity> unprotectedEntities = new ArrayList<>();
		for (EntityReference entityReference : entityReferences) {
			// Entities outside the Y, Z and configured prefixes are never reported, whatever their
			// access control.
			if (!isCustomEntity(entityReference.entityName())) {
				continue;
			}

			UnprotectedEntity unprotectedEntity = findAccessControlProblem(entityReference);
			if (unprotectedEntity != null) {
				unprotectedEntities.add(unprotectedEntity);
			}
		}
		return unprotectedEntities;
	}

	// Checks run in a fixed order: no access control gives MISSING_ACCESS_CONTROL, an own WHERE or
	// a restricting inheritance chain gives null, and otherwise the kind depends on the inherited
	// entity left without access control. Example: ZV inherits from I_X, which has no access
	// control and is neither custom nor trusted, so the result is
	// UNVERIFIABLE_INHERITED_ACCESS_CONTROL naming I_X.
	private @Nullable UnprotectedEntity findAccessControlProblem(EntityReference entityReference) {
		List<AccessControlObject> accessControlObjects = getAccessControlObjects(entityReference.entityName());
		if (accessControlObjects.isEmpty()) {
			return new UnprotectedEntity(entityReference, EAccessControlProblem.MISSING_ACCESS_CONTROL, null);
		}

		// A WHERE in an access control that also inherits does not count here; its inheritance
		// chain is followed instead.
		if (hasOwnWhereCondition(accessControlObjects)) {
			return null;
		}

		AccessControlResolution resolution = resolveInheritedAccessControl(accessControlObjects);
		if (resolution.restrictsAccess()) {
			return null;
		}

		String inheritedEntity = resolution.inheritedEntityWithoutAccessControl();
		// Null means either no inheriting clause exists, or every entity reached had access
		// controls without an own WHERE.
		if (inheritedEntity == null) {
			return new UnprotectedEntity(entityReference, EAccessControlProblem.ACCESS_CONTROL_WITHOUT_WHERE_CONDITION,
					null);
		}

		if (isCustomEntity(inheritedEntity)) {
			return new UnprotectedEntity(entityReference, EAccessControlProblem.MISSING_INHERITED_ACCESS_CONTROL,
					inheritedEntity);
		}

		return new UnprotectedEntity(entityReference, EAccessControlProblem.UNVERIFIABLE_INHERITED_ACCESS_CONTROL,
				inheritedEntity);
	}

	// Breadth-first walk that starts from the entities named in the given objects' INHERITING
	// clauses and follows their inheritance in turn. The first trusted entity or entity with an
	// own WHERE ends the walk as restricted. Entities with no access control are not expanded; the
	// one remembered for reporting prefers a custom name.
	private AccessControlResolution resolveInheritedAccessControl(
			List<AccessControlObject> accessControlObjects) {
		Deque<String> entitiesToVisit = new ArrayDeque<>(getInheritedEntities(accessControlObjects));
		Set<String> visitedEntities = new HashSet<>();
		String inheritedEntityWithoutAccessControl = null;

		while (!entitiesToVisit.isEmpty()) {
			String entityName = entitiesToVisit.poll();
			// Set.add returns false for a name already seen, which stops cycles such as A
			// inheriting from B and B from A.
			if (!visitedEntities.add(entityName.toLowerCase())) {
				continue;
			}

			if (isTrustedEntity(entityName)) {
				return AccessControlResolution.restricted();
			}

			List<AccessControlObject> inheritedAccessControlObjects = getAccessControlObjects(entityName);
			if (inheritedAccessControlObjects.isEmpty()) {
				// The first entity without access control is kept unless a later one is custom and
				// the kept one is not. Example: visiting I_A and then ZB, both without access
				// control, keeps ZB, giving MISSING_INHERITED_ACCESS_CONTROL; a later non-custom
				// entity never replaces an earlier one.
				if (inheritedEntityWithoutAccessControl == null || (isCustomEntity(entityName)
						&& !isCustomEntity(inheritedEntityWithoutAccessControl))) {
					inheritedEntityWithoutAccessControl = entityName;
				}
				continue;
			}

			if (hasOwnWhereCondition(inheritedAccessControlObjects)) {
				return AccessControlResolution.restricted();
			}

			entitiesToVisit.addAll(getInheritedEntities(inheritedAccessControlObjects));
		}

		// The walk ran out of entities without finding a restriction.
		return new AccessControlResolution(false, inheritedEntityWithoutAccessControl);
	}

	private boolean isAbapCdsViewOrExtension() {
		return isAbapCdsViewDefinition(context) || isAbapCdsMetadataExtension(context);
	}

	private boolean isCustomEntity(String entityName) {
		String upperName = entityName.toUpperCase();
		// Upper-casing first makes the prefix test case-insensitive, so zview counts as custom.
		if (upperName.startsWith("Y") || upperName.startsWith("Z")) {
			return true;
		}

		for (String namespace : additionalCustomNamespaces) {
			if (upperName.startsWith(namespace.toUpperCase())) {
				return true;
			}
		}

		return false;
	}

	/** Searches the service definition for "expose" commands and returns the exposed entities */
	private static List<EntityReference> findExposedEntities(List<IToken> tokenList) {
		List<EntityReference> entityReferences = new ArrayList<>();
		// Each index points at EXPOSE; only an identifier directly after it is taken as the
		// entity.
		List<Integer> exposeIndices = firstTokenOfTypeSequences(tokenList, 0, EXPOSE, IDENTIFIER);
		for (int exposeIndex : exposeIndices) {
			IToken entityToken = tokenList.get(exposeIndex + 1);
			entityReferences.add(new EntityReference(entityToken, entityToken.getText()));
		}
		return entityReferences;
	}

	/** Searches the CDS view for value help definition annotations and returns the referenced entities */
	private static List<EntityReference> findValueHelpEntities(List<IToken> tokenList) {
		List<EntityReference> entityReferences = new ArrayList<>();
		// The bound leaves room for the five-token annotation head at i and the extraction start
		// at i + 5 before the last token.
		for (int i = 0; i < tokenList.size() - 6; i++) {
			if (isValueHelpDefinitionAnnotationStart(tokenList, i)) {
				for (IToken nameToken : extractEntityNameTokensFromAnnotation(tokenList, i + 5)) {
					// The quote is removed from the end and then from the start, turning
					// 'ZI_CURRENCY' into ZI_CURRENCY.
					String entityName = stripPrefix(stripSuffix(nameToken.getText(), "'"), "'");
					entityReferences.add(new EntityReference(nameToken, entityName));
				}
			}
		}
		return entityReferences;
	}

	private static boolean isValueHelpDefinitionAnnotationStart(List<IToken> tokenList, int index) {
		return hasSequence(tokenList, index, false, "@", "Consumption", ".", "valueHelpDefinition", ":");
	}

	/** Collects all 'name' tokens from the multi-value annotation */
	private static List<IToken> extractEntityNameTokensFromAnnotation(List<IToken> tokenList, int startIndex) {
		List<IToken> nameTokens = new ArrayList<>();
		// Brackets and braces share one depth counter; the scan ends at the closing token that
		// takes the depth to zero or below, but only after an opening token was seen. Example: [ {
		// name: 'ZA' }, { name: 'ZB' } ] moves the depth 1, 2, 1, 2, 1, 0 and collects both names.
		int braceDepth = 0;
		boolean insideAnnotation = false;
		for (int i = startIndex; i < tokenList.size(); i++) {
			ETokenType tokenType = tokenList.get(i).getType();
			if (tokenType == LBRACK || tokenType == LBRACE) {
				braceDepth++;
				insideAnnotation = true;
			} else if ((tokenType == RBRACK || tokenType == RBRACE) && --braceDepth <= 0 && insideAnnotation) {
				break;
			}

			// The bound keeps the lookahead inside the list; a match needs a name token in any
			// case, then a colon, then a string literal.
			if (i + 2 < tokenList.size()
					&& "name".equalsIgnoreCase(tokenList.get(i).getText())
					&& tokenList.get(i + 1).getType() == COLON
					&& tokenList.get(i + 2).getType() == STRING_LITERAL) {
				nameTokens.add(tokenList.get(i + 2));
			}
		}
		return nameTokens;
	}

	private List<AccessControlObject> getAccessControlObjects(String entityName) {
		// The key is lower-cased to match the lower-case view names stored by AccessControlObject;
		// the result holds every access control granting on that view.
		return context.accessPhaseInvertedResult(AccessControlPhase.class).apply(entityName.toLowerCase());
	}

	private static boolean hasOwnWhereCondition(List<AccessControlObject> accessControlObjects) {
		// Access controls that inherit never count as restricting on their own, even when they
		// contain WHERE.
		return accessControlObjects.stream()
				.anyMatch(accessControl -> accessControl.hasWhereCondition() && !accessControl.hasInheriting());
	}

	private static List<String> getInheritedEntities(List<AccessControlObject> accessControlObjects) {
		List<String> inheritedEntities = new ArrayList<>();
		for (AccessControlObject accessControl : accessControlObjects) {
			// Objects without an INHERITING clause add nothing; duplicate names stay in the list
			// and are skipped later by the visited set.
			if (accessControl.getInheritingEntityName() != null) {
				inheritedEntities.add(accessControl.getInheritingEntityName());
			}
		}
		return inheritedEntities;
	}

	private boolean isTrustedEntity(String entityName) {
		return trustedInheritedEntities.stream().anyMatch(trustedEntity -> trustedEntity.equalsIgnoreCase(entityName));
	}

	/** An entity referenced by the service or value help, together with its name */
	private record EntityReference(IToken token, String entityName) {
	}

	/**
	 * An entity and the problem with its access control. For inheritance problems the name of the
	 * entity the access control is (supposed to be) inherited from is provided.
	 */
	private record UnprotectedEntity(EntityReference reference, EAccessControlProblem problem,
			@Nullable String inheritedEntity) {

		private UnprotectedEntity {
			// An inherited entity is set exactly for the two inheritance problem kinds;
			// requireInheritedEntity relies on this to return a non-null name.
			CCSMAssert.isTrue(inheritedEntity != null == problem.refersToInheritedEntity(),
					"The inherited entity must be set exactly for the inheritance problems.");
		}

		private String requireInheritedEntity() {
			return Objects.requireNonNull(inheritedEntity);
		}
	}

	private record AccessControlResolution(boolean restrictsAccess, @Nullable String inheritedEntityWithoutAccessControl) {
		/**
		 * A restricting resolution never names an entity without access control.
		 */
		private static AccessControlResolution restricted() {
			return new AccessControlResolution(true, null);
		}
	}

	/** The kinds of unprotected entities reported by this check */
	private enum EAccessControlProblem {
		/** The entity has no access control object at all */
		MISSING_ACCESS_CONTROL,
		/** The entity has an access control object without own WHERE condition */
		ACCESS_CONTROL_WITHOUT_WHERE_CONDITION,
		/** The entity inherits its access control from a custom entity without access control object */
		MISSING_INHERITED_ACCESS_CONTROL,
		/** The entity inherits its access control from an entity that is not analyzed */
		UNVERIFIABLE_INHERITED_ACCESS_CONTROL;

		/** Returns whether this problem refers to an entity providing the access control */
		private boolean refersToInheritedEntity() {
			return this == MISSING_INHERITED_ACCESS_CONTROL || this == UNVERIFIABLE_INHERITED_ACCESS_CONTROL;
		}
	}
}
