package eu.galriro.check.framework.typetracker;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A type tracker that opens a scope for each entity with children (types, methods, blocks) and declares in it the
 * variables that the {@link ITypeInfoExtractor} finds: the parameters of a method in the method's scope, all
 * other declarations in the scope of the enclosing entity.
 */
class ScopingTypeTracker implements ITypeTracker {

	private final ITypeInfoExtractor extractor;

	/** Constructor. */
	ScopingTypeTracker(ITypeInfoExtractor extractor) {
		this.extractor = extractor;
	}

	@Override
	public ITypeResolution createTypeResolution(List<ShallowEntity> entities) {
		Map<ShallowEntity, ScopedTypeLookup> lookups = new IdentityHashMap<>();
		Set<ScopedTypeLookup> allLookups = new LinkedHashSet<>();
		ScopedTypeLookup root = new ScopedTypeLookup(null);
		allLookups.add(root);
		declare(entities, root, lookups, allLookups);
		return new ITypeResolution() {
			@Override
			public ScopedTypeLookup getTypeLookup(ShallowEntity entity) {
				for (ShallowEntity current = entity; current != null; current = current.getParent()) {
					ScopedTypeLookup lookup = lookups.get(current);
					if (lookup != null) {
						return lookup;
					}
				}
				return root;
			}

			@Override
			public Set<ScopedTypeLookup> getAllTypeLookups() {
				return allLookups;
			}
		};
	}

	private void declare(List<ShallowEntity> entities, ScopedTypeLookup scope, Map<ShallowEntity, ScopedTypeLookup> lookups,
			Set<ScopedTypeLookup> allLookups) {
		for (ShallowEntity entity : entities) {
			boolean isMethod = entity.getType() == EShallowEntityType.METHOD;
			ScopedTypeLookup entityScope = scope;
			if (entity.hasChildren() || isMethod) {
				entityScope = new ScopedTypeLookup(scope);
				allLookups.add(entityScope);
			}
			ScopedTypeLookup declarationScope = isMethod ? entityScope : scope;
			for (TypedVariable variable : extractor.extract(entity)) {
				declarationScope.putTypeInfo(variable.getVariableName(), variable);
			}
			lookups.put(entity, entityScope);
			declare(entity.getChildren(), entityScope, lookups, allLookups);
		}
	}
}
