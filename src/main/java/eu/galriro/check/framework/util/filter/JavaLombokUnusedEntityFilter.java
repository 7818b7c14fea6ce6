package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** Filters entities that are used indirectly trough lombok annotations */
public class JavaLombokUnusedEntityFilter {

	/**
	 * Shared by all instances; the static block below fills it with the annotation names once at
	 * class load.
	 */
	private static final JavaAnnotatedEntityFilter FILTER = new JavaAnnotatedEntityFilter();
	/**
	 * Each name appears both simple and qualified, e.g. "Data" and "lombok.Data", so either
	 * spelling in source is recognised.
	 */
	private static final Set<String> LOMBOK_ANNOTATIONS = Stream
			.of("Data", "Getter", "Setter", "EqualsAndHashCode", "ToString")
			.flatMap(annotation -> Stream.of(annotation, "lombok." + annotation))
			.collect(Collectors.toSet());

	/** A lombok AccessLevel as seen in an annotation */
	private static final TokenPattern FULL_PATTERN = TokenPattern.of()
			// This rule allows lombok. fields to be used as prefixes
			.tokenTypeAndText(ETokenType.IDENTIFIER, "lombok")
			.sequence(ETokenType.DOT)
			.tokenTypeAndText(ETokenType.IDENTIFIER, "AccessLevel")
			.sequence(ETokenType.DOT)
			.alternative(
					TokenPattern.of().tokenTypeAndText(ETokenType.IDENTIFIER, "PRIVATE"),
					TokenPattern.of().tokenTypeAndText(ETokenType.IDENTIFIER, "NONE"));

	/** A lombok AccessLevel as seen in an annotation */
	private static final TokenPattern SHORT_PATTERN = TokenPattern.of()
			.tokenTypeAndText(ETokenType.IDENTIFIER, "AccessLevel")
			.sequence(ETokenType.DOT)
			.alternative(
					TokenPattern.of().tokenTypeAndText(ETokenType.IDENTIFIER, "PRIVATE"),
					TokenPattern.of().tokenTypeAndText(ETokenType.IDENTIFIER, "NONE"));

	/** A private / none lombok AccessLevel that isn't associated with the lombok prefix */
	private static final TokenPattern NAKED_PRIVATE_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.DOT)
			.tokenTypeAndText(ETokenType.IDENTIFIER, "PRIVATE");
	/**
	 * Counterpart of the pattern above for NONE; the preceding-dot check leaves qualified forms to
	 * the other patterns.
	 */
	private static final TokenPattern NAKED_NONE_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.DOT)
			.tokenTypeAndText(ETokenType.IDENTIFIER, "NONE");

	/** Pattern to check whether the entity is static. Only relevant for fields, but it doesn't hurt to check elsewhere. */
	private static final TokenPattern STATIC_PATTERN = TokenPattern.of()
			.notPrecededBy(ETokenType.DOT) // lombok.static is not applicable :P
			.tokenTypeAndText(ETokenType.STATIC, "static");

	/** The lombok annotation that generate Getters */
	private static final Set<String> GETTER_ANNOTATIONS = Set.of("Getter", "lombok.Getter");

	/** The lombok annotation that generate Setters */
	private static final Set<String> SETTER_ANNOTATIONS = Set.of("Setter", "lombok.Setter");

	static {
		FILTER.addAnnotations(LOMBOK_ANNOTATIONS);
	}

	private final boolean hasAccessLevel;
	private final boolean hasStaticPrivate;
	private final boolean hasStaticNone;

	/** Creates a new {@link JavaLombokUnusedEntityFilter} filter for the given file */
	public JavaLombokUnusedEntityFilter(List<ShallowEntity> fileContent) {
		JavaLanguageFeatureParser.JavaImportInfo importIndex = LanguageFeatureParser.JAVA
				.computeImportIndex(fileContent);
		hasAccessLevel = importIndex.usesImportedType("lombok.AccessLevel");
		hasStaticPrivate = importIndex.usesImportedType("lombok.AccessLevel.PRIVATE");
		hasStaticNone = importIndex.usesImportedType("lombok.AccessLevel.NONE");
	}

	/** Returns if a given {@link ShallowEntity} would generate a lombok @Getter or @Setter */
	public boolean isFiltered(ShallowEntity entity) {
		// Entities without any of the listed lombok annotations are never filtered.
		if (!FILTER.isFiltered(entity)) {
			return false;
		}

		List<ShallowEntity> fieldAnnotations = LanguageFeatureParser.JAVA.getAnnotations(entity, false);
		List<ShallowEntity> classAnnotations = List.of();

		boolean isStatic = isStatic(entity);
		// Class-level annotations are ignored for static members, since class-wide annotations
		// here are treated as applying only to instance fields.
		if (entity.getParent() != null && !isStatic) {
			classAnnotations = LanguageFeatureParser.JAVA.getAnnotations(entity.getParent(), false);
		}

		// Annotations such as Data or ToString are accepted regardless of access level arguments;
		// only Getter and Setter are checked further.
		if (hasNonAccessorLombokAnnotation(fieldAnnotations) || hasNonAccessorLombokAnnotation(classAnnotations))
			return true;

		// A field annotation wins over a class annotation of the same kind, so a field-level
		// restriction overrides a class-wide one.
		ShallowEntity getter = findAnnotation(fieldAnnotations, classAnnotations, GETTER_ANNOTATIONS);
		ShallowEntity setter = findAnnotation(fieldAnnotations, classAnnotations, SETTER_ANNOTATIONS);
		// One accessor that is not suppressed is enough to filter the entity.
		return generatesAccessor(getter) || generatesAccessor(setter);
	}

	private static boolean isStatic(ShallowEntity entity) {
		return STATIC_PATTERN.matchesAnywhere(entity.ownStartTokens());
	}

	/** Returns the closest affecting annotation */
	private static @Nullable ShallowEntity findAnnotation(List<ShallowEntity> fieldAnnotations,
			List<ShallowEntity> classAnnotations, Set<String> annotationNames) {
		ShallowEntity fieldAnnotation = findGoverningAnnotation(fieldAnnotations, annotationNames);
		if (fieldAnnotation != null)
			return fieldAnnotation;
		return findGoverningAnnotation(classAnnotations, annotationNames);
	}

	/** Checks for governing annotation by checking governing/inherited lombok annotations */
	private static @Nullable ShallowEntity findGoverningAnnotation(List<ShallowEntity> annotations,
			Set<String> annotationNames) {
		for (ShallowEntity annotation : annotations) {
			if (annotationNames.contains(annotation.getName()))
				return annotation;
		}
		return null;
	}

	/** Returns true if any of the given annotations is a non-accessor lombok annotation. */
	private static boolean hasNonAccessorLombokAnnotation(List<ShallowEntity> annotations) {
		for (ShallowEntity annotation : annotations) {
			String name = annotation.getName();
			if (isNonAccessorLombokAnnotation(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the given annotation name is a non-accessor lombok annotation. */
	private static boolean isNonAccessorLombokAnnotation(String annotationName) {
		return LOMBOK_ANNOTATIONS.contains(annotationName)
				&& !GETTER_ANNOTATIONS.contains(annotationName)
				&& !SETTER_ANNOTATIONS.contains(annotationName);
	}

	/**
	 * Returns true if the given lombok annotation leads to accessors being generated with the given parameters in mind.
	 * The default implementation masks custom exclusions (like exludeFields etc.).
	 */
	private boolean generatesAccessor(@Nullable ShallowEntity annotation) {
		if (annotation == null) {
			return false;
		}

		// We just check the annotation's parameters.
		List<IToken> parameters = TokenStreamUtils.tokensBetweenWithNesting(annotation.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		// The parameters are treated as suppressing accessors only when an access level of PRIVATE
		// or NONE is found; an annotation without parentheses has no such token and counts as
		// generating.
		return !checkLombokImportation(parameters);
	}

	/** Returns true if the given tokens contain a private or none lombok AccessLevel. */
	private boolean checkLombokImportation(List<IToken> tokens) {
		// The short form AccessLevel.X counts only when lombok.AccessLevel is imported, so a
		// same-named type from elsewhere is not mistaken for it.
		return FULL_PATTERN.matchesAnywhere(tokens)
				|| hasAccessLevel && SHORT_PATTERN.matchesAnywhere(tokens)

				// Unqualified PRIVATE / NONE only count if they are statically imported from lombok.AccessLevel
				|| hasStaticPrivate && NAKED_PRIVATE_PATTERN.matchesAnywhere(tokens)
				|| hasStaticNone && NAKED_NONE_PATTERN.matchesAnywhere(tokens);
	}
}
