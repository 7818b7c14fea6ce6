package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;
import eu.galriro.check.framework.shallowparser.util.TrivialMethodUtils;

import java.util.function.Predicate;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/**
 * A match region content that represents a method, built from the tokens of its child entities.
 */
public class MethodMatchRegionContent extends MatchRegionContent {

	/** The method from which the content originates (including any child entities). */
	private final ShallowEntity entity;

	/**
	 * Position of a lambda function in the enclosing method. Can be null if the entity is not a lambda.
	 */
	private final LambdaUtils.@Nullable LambdaPosition lambdaPosition;

	/** The raw lines of the whole file the method is contained in which are coverable. */
	private final CompactLines rawCoverableLines;

	/** The first line of the entity. */
	private final int rawStartLine;

	/** The last line of the entity. */
	private final int rawEndLine;

	/** Constructor. */
	public MethodMatchRegionContent(ShallowEntity entity, LambdaUtils.@Nullable LambdaPosition lambdaPosition,
			ELanguage language, CompactLines rawCoverableLines, int rawStartLine, int rawEndLine) {
		super(language);
		CCSMAssert.isNotNull(entity);
		this.entity = entity;
		this.lambdaPosition = lambdaPosition;
		this.rawCoverableLines = rawCoverableLines;
		this.rawStartLine = rawStartLine;
		this.rawEndLine = rawEndLine;
		// Only the children are traversed, so the method's own header and closing tokens never
		// enter the content.
		ShallowEntity.traverse(entity.getChildren(), new IShallowEntityVisitor() {
			@Override
			/** {@inheritDoc} */
			public boolean visit(ShallowEntity e) {
				// Every visited entity contributes its own start tokens, and returning true
				// descends into its children before endVisit runs.
				appendTokens(e.ownStartTokens());
				return true;
			}

			/** Appends the end tokens of entities that have children. */
			public void endVisit(ShallowEntity e) {
				// Leaf entities have no separate end tokens worth appending; only entities with
				// children close a block whose end tokens follow all child tokens.
				if (!e.getChildren().isEmpty()) {
					appendTokens(e.ownEndTokens());
				}
			}

		});
	}

	/** The entity represented by this region */
	public ShallowEntity getEntity() {
		return entity;
	}

	@Override
	/** {@inheritDoc} */
	public boolean isTrivial() {
		// A missing entity or language makes this region non-trivial rather than failing.
		if (entity == null || language == null) {
			return false;
		}
		// Having no coverable lines or being a placeholder body marks the method trivial before
		// the lambda and accessor checks run.
		if (!hasCoverableLines() || TrivialMethodUtils.isPlaceholderImplementation(entity)) {
			return true;
		}
		if (LambdaUtils.isTooShortForMethodOfItsOwn(entity, lambdaPosition, rawStartLine, rawEndLine)) {
			return true;
		}
		Predicate<ShallowEntity> trivialPredicate = EntitySelectionPredicates.simpleGetter()
				.or(EntitySelectionPredicates.simpleSetter());
		// Simple getters and setters count as trivial.
		return trivialPredicate.test(entity);
	}

	/**
	 * A method is trivial if it has no coverability statements, i.e. if the method was non-coverable, inserting a
	 * call to this method would change the programs behavior which contradicts the idea of marking a method as a
	 * no-op.
	 */
	private boolean hasCoverableLines() {
		// An entity without children, such as an abstract or interface method, has no body whose
		// lines could be checked.
		if (!entity.hasChildren()) {
			// Lines below don't work for interfaces/no-bodies, so we need this check
			return false;
		}
		// The range from rawStartLine to rawEndLine is tested against the coverable lines of the
		// whole file.
		return this.rawCoverableLines.containsAny(rawStartLine, rawEndLine);
	}

}
