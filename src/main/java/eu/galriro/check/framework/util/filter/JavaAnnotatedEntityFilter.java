package eu.galriro.check.framework.util.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/**
 * Filters Java entities that carry one of a set of annotations (given by simple or qualified name).
 */
public class JavaAnnotatedEntityFilter {

	private final Set<String> annotations = new HashSet<>();

	/** Adds annotation names that make an entity filtered. */
	public void addAnnotations(Collection<String> annotationNames) {
		annotations.addAll(annotationNames);
	}

	/** Returns whether the entity carries one of the annotations. */
	public boolean isFiltered(ShallowEntity entity) {
		return CLikeLanguageFeatureParserBase.getAnnotations(entity).stream()
				.anyMatch(annotation -> CLikeLanguageFeatureParserBase.isSpecificAnnotation(annotation, annotations));
	}
}
