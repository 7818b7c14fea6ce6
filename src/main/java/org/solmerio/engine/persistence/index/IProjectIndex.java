package org.solmerio.engine.persistence.index;

/** An index stored per project under the name given by its {@link Index} annotation. */
public interface IProjectIndex extends IProjectIndexBase {
	// marker
}
