package eu.galriro.check.framework.typetracker;

import java.util.List;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the variables an entity declares: the fields of an attribute, the locals of a statement, the parameters
 * of a method.
 */
@FunctionalInterface
public interface ITypeInfoExtractor {

	/** Returns the variables the entity declares (empty if none). */
	List<TypedVariable> extract(ShallowEntity entity);
}
