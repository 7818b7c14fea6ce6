package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class for checks that are mainly operating on entities.
 */
@Deprecated
public abstract class EntityCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// The XPath selection runs first, then filterEntities may narrow the list before each
		// entity is processed.
		for (ShallowEntity entity : filterEntities(select(getXPathSelectionString()))) {
			processEntity(entity);
		}
	}

	/** Subclasses may overwrite this method to do additional filtering */
	protected List<ShallowEntity> filterEntities(List<ShallowEntity> entityNodes) {
		// Default keeps every selected entity unchanged.
		return entityNodes;
	}

	/**
	 * Returns an XPath selection string, defining the entities to process.
	 * 
	 * @return the XPath selection string.
	 */
	@Deprecated
	protected abstract String getXPathSelectionString();

	/**
	 * This method is called for each entity matching the {@link #getXPathSelectionString()} expression. Sub classes
	 * should implement entity specific processing here.
	 */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;

}
