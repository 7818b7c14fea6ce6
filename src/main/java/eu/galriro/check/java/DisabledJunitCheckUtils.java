/*
 * Finds JUnit disable annotations in a syntax tree and pairs each with its optional explanation
 * text. findDisabledJunitTests walks all meta entities under the root. It keeps the annotations
 * that resolve through the file's imports to org.junit.Ignore or org.junit.jupiter.api.Disabled.
 * createResultForIgnoreAnnotation turns each one into a record whose rationale is taken from the
 * first string literal.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Util methods for analyzing disabled JUnit tests */
public final class DisabledJunitCheckUtils {

	private static final Set<String> DISABLED_LIKE_FULL_ANNOTATION_NAMES = Set.of("org.junit.Ignore", "org.junit.jupiter.api.Disabled");
	
	/**
	 * annotation is the name as written in source, read from the meta entity; rationale is null
	 * when the annotation has no string literal or only a blank one.
	 */
	record DisabledJUnitCheck(ShallowEntity entity, String annotation, @Nullable String rationale) {}

	static List<DisabledJUnitCheck> findDisabledJunitTests(ShallowEntity root) {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(root),EShallowEntityType.META);

		List<DisabledJUnitCheck> disabledTests = new ArrayList<>();
		JavaImportSensitiveTypeResolver javaImportSensitiveTypeResolver = new JavaImportSensitiveTypeResolver(root);

		for (ShallowEntity metaEntity : metaEntities) {
			// Resolution uses the imports of root, so a bare Ignore counts only if it resolves to
			// one of the two qualified names.
			if (metaEntity.getName() != null && "annotation".equals(metaEntity.getSubtype()) && javaImportSensitiveTypeResolver.typeIsOf(metaEntity.getName(), DISABLED_LIKE_FULL_ANNOTATION_NAMES)) {
				disabledTests.add(createResultForIgnoreAnnotation(metaEntity, metaEntity.getName()));
			}
		}

		return disabledTests;
	}

	private static DisabledJUnitCheck createResultForIgnoreAnnotation(ShallowEntity entity, String annotation) {
		// Only string literal tokens are collected, each with its quotes, so for @Disabled("slow")
		// this is the single token "slow".
		List<String> ignoreMessages = TokenStreamUtils.getTokenTextsByType(entity.includedTokens(),
				ETokenType.STRING_LITERAL);
		if (ignoreMessages.isEmpty()) {
			return new DisabledJUnitCheck(entity, annotation, null);
		}
		// A message made only of whitespace counts as having no rationale. The quotes are
		// removed before the check, so an empty literal "" also counts as having no rationale.
		String rationale = removeQuotesFromToken(ignoreMessages.getFirst());
		// Only the first literal becomes the rationale; any later literals in the same annotation
		// are ignored.
		return new DisabledJUnitCheck(entity, annotation, rationale.trim().isEmpty() ? null : rationale);
	}

	private static String removeQuotesFromToken(String token) {
		// Drops the first and last character, the quotes, so the six-character token "slow"
		// becomes slow.
		return token.substring(1, token.length() - 1);
	}

	/**
	 * Utils classes can't be instantiated
	 */
	private DisabledJunitCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
