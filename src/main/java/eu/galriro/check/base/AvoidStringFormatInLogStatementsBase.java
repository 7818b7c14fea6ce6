package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * A filter base class for checks which are looking for the use of <code>String.format</code> or <code>sprintf</code>
 * inside <code>log</code> statements.
 * 
 */
public abstract class AvoidStringFormatInLogStatementsBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// All logging statements seem to be of type 'log'
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Only statements whose entity name is exactly "log" are passed on; all other
			// statements are ignored.
			if ("log".equals(statement.getName())) {
				processEntity(statement);
			}
		}
	}

	protected abstract void processEntity(ShallowEntity entity) throws CheckException;

}
