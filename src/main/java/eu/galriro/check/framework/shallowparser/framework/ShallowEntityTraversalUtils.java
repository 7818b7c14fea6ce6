package eu.galriro.check.framework.shallowparser.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Utility methods for traversing and searching trees of {@link ShallowEntity}s.
 */
public final class ShallowEntityTraversalUtils {

	private ShallowEntityTraversalUtils() {
		// utility class
	}

	/** Returns all entities of the trees in depth-first pre-order. */
	public static List<ShallowEntity> listAllEntities(Collection<ShallowEntity> entities) {
		return listMatchingEntitiesRecursive(entities, entity -> true);
	}

	/** Returns all entities of the trees in depth-first pre-order. */
	public static List<ShallowEntity> getAllEntities(Collection<ShallowEntity> entities) {
		return listAllEntities(entities);
	}

	/** Returns all entities of the trees (in pre-order) that match the predicate. */
	public static List<ShallowEntity> listMatchingEntitiesRecursive(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		List<ShallowEntity> result = new ArrayList<>();
		collect(entities, predicate, result);
		return result;
	}

	private static void collect(Collection<ShallowEntity> entities, Predicate<ShallowEntity> predicate,
			List<ShallowEntity> result) {
		for (ShallowEntity entity : entities) {
			if (predicate.test(entity)) {
				result.add(entity);
			}
			collect(entity.getChildren(), predicate, result);
		}
	}

	/** Returns all entities of the trees of the given type. */
	public static List<ShallowEntity> listEntitiesOfType(Collection<ShallowEntity> entities, EShallowEntityType type) {
		return listMatchingEntitiesRecursive(entities, entity -> entity.getType() == type);
	}

	/** Returns all entities of the trees of one of the given types. */
	public static List<ShallowEntity> listEntitiesOfTypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types) {
		return listMatchingEntitiesRecursive(entities, entity -> types.contains(entity.getType()));
	}

	/** Returns all entities of the trees of one of the types and with one of the subtypes. */
	public static List<ShallowEntity> listEntitiesOfTypesWithSubtypes(Collection<ShallowEntity> entities,
			Set<EShallowEntityType> types, Set<String> subtypes) {
		return listMatchingEntitiesRecursive(entities,
				entity -> types.contains(entity.getType()) && subtypes.contains(entity.getSubtype()));
	}

	/**
	 * Returns the entities of the type among the given ones and, below entities of other types, their
	 * descendants; entities of the type are not searched further.
	 */
	public static List<ShallowEntity> listEntitiesOfTypeNonRecursive(Collection<ShallowEntity> entities,
			EShallowEntityType type) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity entity : entities) {
			if (entity.getType() == type) {
				result.add(entity);
			} else {
				result.addAll(listEntitiesOfTypeNonRecursive(entity.getChildren(), type));
			}
		}
		return result;
	}

	/** Returns the outermost methods among the entities and their descendants. */
	public static List<ShallowEntity> listMethodsNonRecursive(Collection<ShallowEntity> entities) {
		return listEntitiesOfTypeNonRecursive(entities, EShallowEntityType.METHOD);
	}

	/** Returns the entities of the trees (in pre-order) that match the predicate. */
	public static List<ShallowEntity> selectEntities(Collection<ShallowEntity> entities,
			Predicate<ShallowEntity> predicate) {
		return listMatchingEntitiesRecursive(entities, predicate);
	}

	/** Returns the closest ancestor of the entity matching the predicate. */
	public static Optional<ShallowEntity> findParentEntity(ShallowEntity entity, Predicate<ShallowEntity> predicate) {
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (predicate.test(parent)) {
				return Optional.of(parent);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the closest ancestor of the entity matching the predicate with the number of steps up to it (1 for
	 * the direct parent), or empty if there is none.
	 */
	public static Optional<Pair<ShallowEntity, Integer>> findParentEntityAndCountDepth(ShallowEntity entity,
			Predicate<ShallowEntity> predicate) {
		int depth = 1;
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent(), depth++) {
			if (predicate.test(parent)) {
				return Optional.of(new Pair<>(parent, depth));
			}
		}
		return Optional.empty();
	}

	/** Returns the innermost entity whose tokens include the token. */
	public static Optional<ShallowEntity> findContainingEntityDepthFirst(IToken token,
			Collection<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			if (entity.getStartOffset() <= token.getOffset() && token.getEndOffset() <= entity.getEndOffset()) {
				Optional<ShallowEntity> inner = findContainingEntityDepthFirst(token, entity.getChildren());
				return inner.isPresent() ? inner : Optional.of(entity);
			}
		}
		return Optional.empty();
	}

	/** Returns the innermost entity that spans the (1-based) line. */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities) {
		return findEntityForLine(line, entities, false);
	}

	/**
	 * Returns the innermost entity that spans the (1-based) line. If orSubsequent is set, returns instead the
	 * first entity (in pre-order) that starts on or after the line, if there is one.
	 */
	public static Optional<ShallowEntity> findEntityForLine(int line, Collection<ShallowEntity> entities,
			boolean orSubsequent) {
		if (orSubsequent) {
			Optional<ShallowEntity> subsequent = listAllEntities(entities).stream()
					.filter(entity -> entity.getStartLine() >= line).findFirst();
			if (subsequent.isPresent()) {
				return subsequent;
			}
		}
		for (ShallowEntity entity : entities) {
			if (entity.getStartLine() <= line && line <= entity.getEndLine()) {
				Optional<ShallowEntity> inner = findEntityForLine(line, entity.getChildren(), false);
				return inner.isPresent() ? inner : Optional.of(entity);
			}
		}
		return Optional.empty();
	}

	/** Returns the first entity of the trees (in pre-order) that the parser could not complete, or null. */
	public static @Nullable ShallowEntity findIncompleteEntity(Collection<ShallowEntity> entities) {
		return listMatchingEntitiesRecursive(entities, entity -> !entity.isCompleted()).stream().findFirst()
				.orElse(null);
	}

	/** Returns the sibling directly after the entity, or null if it is the last one or has no parent. */
	public static @Nullable ShallowEntity getSubsequentSiblingEntity(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return null;
		}
		List<ShallowEntity> siblings = parent.getChildren();
		int index = siblings.indexOf(entity);
		return index + 1 < siblings.size() ? siblings.get(index + 1) : null;
	}

	/** Returns the sibling after the entity or, if it is the last child, the one after its closest ancestor. */
	public static @Nullable ShallowEntity getSubsequentEntity(ShallowEntity entity) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			ShallowEntity sibling = getSubsequentSiblingEntity(current);
			if (sibling != null) {
				return sibling;
			}
		}
		return null;
	}

	/** Base class for visitors that visit all entities and do nothing at their end. */
	public abstract static class ShallowEntityVisitorBase implements IShallowEntityVisitor {

		@Override
		public boolean visit(ShallowEntity entity) {
			return true;
		}

		@Override
		public void endVisit(ShallowEntity entity) {
			// nothing to do
		}
	}
}
