package eu.galriro.check.framework.typetracker;

import java.util.List;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Tracks the types of the variables declared in the entities of a file.
 */
@FunctionalInterface
public interface ITypeTracker {

	/** Returns the type resolution of the (top-level) entities. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities);
}
