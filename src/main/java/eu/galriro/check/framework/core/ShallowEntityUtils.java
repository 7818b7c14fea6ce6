package eu.galriro.check.framework.core;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class contains utility methods for shallow entities.
 */
public class ShallowEntityUtils {

	/** Clones the given shallow entities (and their children) without cloning their tokens. */
	public static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {
		// Any entity serves because all entities are assumed to come from the same file and share
		// one token list.
		ShallowEntity anyShallowEntity = CollectionUtils.getAny(entities);
		// A fresh copy of the file's tokens is shared by all clones, so removing tokens from it
		// leaves the originals' list unchanged; for an empty input the list is null and the map
		// below does nothing.
		List<IToken> clonedTokens = anyShallowEntity == null ? null
				: new ArrayList<>(anyShallowEntity.getAllTokensOfFile());

		return CollectionUtils.map(entities, entity -> entity.deepCloneWithoutCloningTokens(clonedTokens));
	}

	/**
	 * Returns clones of the given <code>ShallowEntity</code>s from which the C preprocessor tokens
	 * have been removed. The given entities are not modified. An empty list is returned as is.
	 */
	public static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
		if (entities.isEmpty()) {
			// The same list instance is returned, not a copy.
			return entities;
		}

		List<ShallowEntity> clonedEntities = cloneShallowEntities(entities);
		// Operates on the clones only, which is why cloning must happen first.
		CPreprocessingUtils.removePreprocessorTokens(clonedEntities);

		return clonedEntities;
	}

}
