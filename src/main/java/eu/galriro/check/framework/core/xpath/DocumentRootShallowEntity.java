package eu.galriro.check.framework.core.xpath;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * An artificial entity standing for a whole file, with the file's top-level entities as children. It is the
 * document node for XPath queries over entities.
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** The subtype of root entities. */
	public static final String SUBTYPE = "document root";

	private DocumentRootShallowEntity(String uniformPath, List<ShallowEntity> entities) {
		super(EShallowEntityType.MODULE, SUBTYPE, uniformPath,
				entities.isEmpty() ? new ArrayList<>() : entities.getFirst().getAllTokensOfFile(), 0);
		for (ShallowEntity entity : entities) {
			addChild(entity);
		}
		setEndTokenIndex(getAllTokensOfFile().size());
		setCompleted(true);
	}

	/** Creates a root whose children are the given top-level entities. */
	public static DocumentRootShallowEntity wrapWithRoot(String uniformPath, List<ShallowEntity> entities) {
		return new DocumentRootShallowEntity(uniformPath, entities);
	}

	/** Puts the top-level entities under a new root, unless they already have a parent. */
	public static void wrapWithRootIfNecessary(List<ShallowEntity> entities, String uniformPath) {
		if (!entities.isEmpty() && entities.getFirst().getParent() == null) {
			wrapWithRoot(uniformPath, entities);
		}
	}
}
