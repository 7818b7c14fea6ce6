package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that create a finding on an entity's 'first line'.
 * 
 */
public abstract class EntityFirstLineFindingCheckBase extends CheckImplementationBase {

	/**
	 * Creates a finding on the first line of the given entity.
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Unlike the whole-entity variant, the finding is placed on the entity's first line only.
		buildFinding(getFindingMessage(entity), buildLocation().forEntityFirstLine(entity)).createAndStore();
	}

	/**
	 * Returns the finding message that should be used for the given entity. See
	 * {@link #processEntity(ShallowEntity)}.
	 */
	protected abstract String getFindingMessage(ShallowEntity entity);

}
