package eu.galriro.check.java;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class for checks that report imports of unwanted packages or classes, given as regular expressions over the
 * imported name.
 */
public abstract class UnwantedImportCheckBase extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<Pattern> patterns = getUnwantedImports().stream().map(Pattern::compile).toList();
		List<ShallowEntity> imports = ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				entity -> entity.getType() == EShallowEntityType.META && entity.getSubtype().endsWith("import"));
		for (ShallowEntity entity : imports) {
			String name = entity.getName();
			if (name != null && patterns.stream().anyMatch(pattern -> pattern.matcher(name).matches())) {
				buildFinding(getFindingMessage(), buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}

	/** Returns the regular expressions of the packages or classes that should not be imported. */
	public abstract Set<String> getUnwantedImports();

	/** Returns the message of the findings. */
	public abstract String getFindingMessage();
}
