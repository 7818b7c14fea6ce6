package eu.galriro.check.framework.shallowparser.framework;

/**
 * Visitor for trees of {@link ShallowEntity}s, see {@link ShallowEntity#acceptVisitor(IShallowEntityVisitor)}.
 */
@FunctionalInterface
public interface IShallowEntityVisitor {

	/** Called before the children of the entity; returns whether its children are visited. */
	boolean visit(ShallowEntity entity);

	/** Called after the children of the entity were visited (or skipped). */
	default void endVisit(ShallowEntity entity) {
		// nothing to do by default
	}
}
