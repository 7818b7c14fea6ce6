/*
 * Reports Java methods whose declared return type is an array or one of a fixed set of collection
 * class names, and that contain a plain return null statement. execute lists every method entity
 * of the syntax tree for the configured code view and drops constructors, initializers and
 * lambdas. It hands each remaining method to processEntity. That method filters by return type
 * first and only then scans return statements, storing one finding for each offending statement.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Rule spec for "Collections should not be returned null, but used to represent
 * an empty collection, array, or optional".
 */
@Check(id = "cqse-collections-return-null", languages = ELanguage.JAVA, parameters =
		ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CollectionsReturnNullCheck extends CheckImplementationBase {

	/**
	 * Set of Java collections.
	 */
	private final static Set<String> COLLECTION_CLASS_NAMES = Set.of("AbstractCollection", "AbstractList",
			"AbstractQueue", "AbstractSequentialList", "AbstractSet", "ArrayBlockingQueue", "ArrayDeque", "ArrayList",
			"AttributeList", "BeanContextServicesSupport", "BeanContextSupport", "ConcurrentLinkedDeque",
			"ConcurrentLinkedQueue", "ConcurrentSkipListSet", "CopyOnWriteArrayList", "CopyOnWriteArraySet",
			"DelayQueue", "EnumSet", "HashSet", "JobStateReasons", "LinkedBlockingDeque", "LinkedBlockingQueue",
			"LinkedHashSet", "LinkedList", "LinkedTransferQueue", "PriorityBlockingQueue", "PriorityQueue", "RoleList",
			"RoleUnresolvedList", "Stack", "SynchronousQueue", "TreeSet", "Vector", "BeanContext",
			"BeanContextServices", "BlockingDeque", "BlockingQueue", "Deque", "List", "NavigableSet", "Queue", "Set",
			"SortedSet", "TransferQueue", "Collection");

	/**
	 * Method subtypes that are not taken into account in this rule.
	 */
	private static final Set<String> EXCLUDED_SUBTYPES = Set.of("constructor", "static initializer", "non-static initializer", "lambda");
	
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		
		for (ShallowEntity method : methods) {
			// Skip the subtypes that are not considered in the rule
			if (EXCLUDED_SUBTYPES.contains(method.getSubtype())) {
				// These subtypes have no declared return type to test, so they are skipped before
				// processEntity runs.
				continue;
			}

			processEntity(method);
		}
	}

	private void processEntity(ShallowEntity entity) {
		String returnType = LanguageFeatureParser.JAVA.getDetailedReturnType(entity);

		// The collection set holds bare class names, so the type arguments are cut away and only
		// the text before '<' is looked up, as in List<String> compared as List.
		String rawType = StringUtils.getFirstPart(returnType, "<");

		// Only consider methods returning arrays or known collection types.
		if (!returnType.contains("[") && !COLLECTION_CLASS_NAMES.contains(rawType)) {
			// A '[' anywhere in the type text marks an array, e.g. int[] or String[][]; any other
			// return type ends the method here without looking at its body.
			return;
		}

		// Only statement children named return are kept; the null check on the name comes first so
		// equals is never called on null.
		List<ShallowEntity> returnStatements = ShallowEntityTraversalUtils.selectEntities(entity.getChildren(),
				(nestedEntity) -> nestedEntity.getType() == EShallowEntityType.STATEMENT
						&& nestedEntity.getName() != null && nestedEntity.getName().equals("return"));

		for (ShallowEntity statement : returnStatements) {
			List<IToken> statementTokens = statement.includedTokens();

			// Only statements of the form "return <value>;" are considered
			if (statementTokens.size() != 3) {
				// Three tokens means exactly return, one value token and the semicolon, as in
				// return null; longer forms such as return (null); have five tokens and are
				// skipped.
				continue;
			}

			// With three tokens the value sits at index 1, so any other single token, such as
			// return list;, passes without a finding.
			if (statementTokens.get(1).getText().equals("null")) {
				// Each matching statement gets its own finding placed at that statement, so a
				// method with two such returns yields two findings.
				buildFinding("Method '" + entity.getName() + "' returns null instead of empty collection",
						buildLocation().forEntity(statement)).createAndStore();
			}

		}
	}
}
