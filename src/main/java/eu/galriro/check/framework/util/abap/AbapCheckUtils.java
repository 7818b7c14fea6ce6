package eu.galriro.check.framework.util.abap;

import java.util.List;
import java.util.Optional;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Utility methods for ABAP checks.
 */
public final class AbapCheckUtils {

	private AbapCheckUtils() {
		// utility class
	}

	/** Returns whether the name is a variable declared where the entity is. */
	public static boolean isVariable(String name, ShallowEntity entity, ITypeResolution typeResolution) {
		return typeResolution.getTypeLookup(entity)
				.getTypeInfo(LanguageFeatureParser.ABAP.normalizeVariable(name)) != null;
	}

	/**
	 * Returns whether database checks ignore the statement: statements in test classes (defined {@code FOR
	 * TESTING}) only change test data.
	 */
	public static boolean isIgnoredForDatabaseChecks(ShallowEntity statement, List<ShallowEntity> entities,
			String uniformPath) {
		Optional<ShallowEntity> implementation = ShallowEntityTraversalUtils.findParentEntity(statement,
				parent -> parent.getType() == EShallowEntityType.TYPE);
		if (implementation.isEmpty() || implementation.get().getName() == null) {
			return false;
		}
		String className = implementation.get().getName();
		return ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE).stream()
				.filter(type -> "class definition".equals(type.getSubtype()) && className.equalsIgnoreCase(type.getName()))
				.anyMatch(definition -> TokenStreamUtils.containsSequence(definition.ownStartTokens(), 0,
						definition.ownStartTokens().size(), ETokenType.FOR, ETokenType.TESTING));
	}
}
