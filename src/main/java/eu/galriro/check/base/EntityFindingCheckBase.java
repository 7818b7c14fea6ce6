package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that are identify/filter entities based on an XPath expression and then create a finding on the
 * entity.
 */
@Deprecated
public abstract class EntityFindingCheckBase extends EntityCheckBase {

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The finding covers the whole entity, not only its first line.
		buildFinding(getFindingMessage(entity), buildLocation().forEntity(entity)).createAndStore();
	}

	/**
	 * Returns the finding message that should be used for the given entity. See
	 * {@link #processEntity(ShallowEntity)}.
	 */
	protected abstract String getFindingMessage(ShallowEntity entity);

}
