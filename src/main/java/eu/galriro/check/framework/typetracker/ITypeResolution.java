package eu.galriro.check.framework.typetracker;

import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The result of type tracking over a file: the variables visible at each entity.
 */
public interface ITypeResolution {

	/** Returns the lookup of the variables visible at the entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);

	/** Returns all lookups (scopes) of the file. */
	Set<ScopedTypeLookup> getAllTypeLookups();
}
