package eu.galriro.check.java.xml;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.lib.commons.collections.SetMap;

@Check(id = "java:S6377", languages = { ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class XMLValidatedSignatureCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Collects every statement entity in the syntax tree, whatever its nesting, as the
		// candidates to inspect.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		analyzeStatements(statements);
	}

	/**
	 * Analyzes statements associated with the given code view for instances of non-secure XML signature validation
	 * flagging any such instances as violations.
	 */
	private void analyzeStatements(List<ShallowEntity> statements) throws CheckException {
		ITypeResolution lookup = context.getTypeResolution(this.getCodeViewOption());
		SetMap<ShallowEntity, XMLTypeInformation> xmlTypeInformation = XMLCheckUtils.extractXMLTypeInformation(
				statements,
				lookup);

		// A set, so each statement yields at most one finding even when several of its variables
		// match.
		Set<ShallowEntity> problematicEntities = getProblematicEntities(xmlTypeInformation);

		for (ShallowEntity statement : problematicEntities) {
			// The finding is placed on the whole statement, not on the matching tokens.
			buildFinding("Enable secure XML signature validation", buildLocation().forEntity(statement)).createAndStore();
		}
	}

	/**
	 * Iterates through the list of statements and XML type info, and returns the entities from the list of statements
	 * that have detected instances of non-secure XML signature validation.
	 */
	private static Set<ShallowEntity> getProblematicEntities(SetMap<ShallowEntity, XMLTypeInformation> helpers) {
		Predicate<ShallowEntity> predicate = entity -> {
			// Statements with no type information get an empty set and are never selected.
			Set<XMLTypeInformation> typeInfos = helpers.getCollectionOrEmpty(entity);
			return typeInfos.stream()
					.anyMatch(helper -> secureValidationIsDisabled(entity, helper.variable(), helper.xmlType()));
		};
		return new HashSet<>(ShallowEntityTraversalUtils.selectEntities(helpers.getKeys(), predicate));
	}

	/** Returns <code>true</code> if the type supports signature validation and the statement sets the secure
	 * validation property to false on the variable */
	private static boolean secureValidationIsDisabled(ShallowEntity statement, String variable, XMLType xmlParserType) {
		if (xmlParserType.hasFeature(XMLFeatures.SIGNATURE_VALIDATION)) {
			// Matching only covers the statement's own start tokens, so the call must appear
			// directly in this statement.
			XMLPatternMatcher matcher = new XMLPatternMatcher(variable, statement.ownStartTokens());
			// Looks for the call setting the secure validation property to false, as a string
			// literal or as Boolean.FALSE.
			matcher.addPropertyPattern("org.jcp.xml.dsig.secureValidation", false);
			return matcher.hasMatch();
		}
		return false;
	}

}
