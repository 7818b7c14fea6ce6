package eu.galriro.check.base;

import java.util.List;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class for checks that examine the tokens of selected entities: the tokens of each entity before its
 * children (its head, or all tokens of an entity without children).
 */
@Deprecated
public abstract class EntityTokenCheckBase extends EntityCheckBase {

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.ownStartTokens());
	}

	/** Examines the tokens of an entity. */
	protected abstract void processTokens(List<IToken> entityTokens) throws CheckException;
}
