/*
 * Holds an ordered list of pairs, each an extraction pattern and an interpretation descriptor,
 * read from JSON or built in code, and turns it into a CompoundCommitResolver. Compiling builds an
 * extractor from each pattern and an interpretation from the factory, then wraps each pair in an
 * ItemPathBasedCommitResolver in list order. Validation checks that each pattern has a capturing
 * group and tries to build each interpretation against a minimal context. It also allows at most
 * one interpretation to reference another connector. validateRevision compiles a temporary
 * resolver and reports whether a revision resolves to a commit.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.committree.EmptyCommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.PatternBasedItemPathExtractor;
import com.melnevo.index.utils.CollectionValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Describes a compound {@link CompoundCommitResolver}.
 */
@NullMarked
public final class CompoundCommitResolverDescriptor {

	/**
	 * JSON property key under which the pairs are read and written.
	 */
	private static final String EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME = "patterns-and-interpretations";

	/**
	 * The pairs of patterns and interpretations to use in a compound resolver, in order of precedence.
	 */
	@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME)
	private final PairList<String, String> extractionPatternsAndInterpretations;

	/**
	 * Used by Jackson; an empty list is rejected with IllegalArgumentException from Guava's
	 * checkArgument.
	 */
	@JsonCreator
	private CompoundCommitResolverDescriptor(
			@JsonProperty(EXTRACTION_PATTERNS_AND_INTERPRETATIONS_NAME) PairList<String, String> extractionPatternsAndInterpretations) {
		Preconditions.checkArgument(
				!extractionPatternsAndInterpretations.isEmpty(),
				"At least one extraction pattern and interpretation must be provided.");
		this.extractionPatternsAndInterpretations = extractionPatternsAndInterpretations;
	}

	/**
	 * The separate first parameter forces at least one pair when building in code, matching the
	 * non-empty rule of the JSON constructor.
	 */
	@SafeVarargs
	public CompoundCommitResolverDescriptor(
			Pair<String, String> extractionPatternAndInterpretation,
		    Pair<String, String>... extractionPatternsAndInterpretations
	) {
		this.extractionPatternsAndInterpretations = PairList.fromPairs(extractionPatternAndInterpretation, extractionPatternsAndInterpretations);
	}

	/**
	 * Returns the first connector ID referenced by any interpretation, in list order; orElse(null)
	 * plus the nonNull filter skips descriptors without a reference. Factory failures become
	 * IllegalStateException because the stream lambda cannot throw the checked
	 * RepositoryException.
	 */
	public Optional<String> getReferencedConnectorId() throws IllegalStateException {
		return extractionPatternsAndInterpretations.getSecondList().stream().map(interpretationDescriptor -> {
			try {
				return ERevisionInterpretationFactory.getReferencedConnectorId(interpretationDescriptor).orElse(null);
			} catch (RepositoryException e) {
				throw new IllegalStateException("Invalid referenced connector ID: " + interpretationDescriptor, e);
			}
		}).filter(Objects::nonNull).findFirst();
	}

	public CompoundCommitResolver compile(RevisionInterpretationContext context, boolean allowExtractionFailures) throws RepositoryException {
		ArrayList<IArtifactStoreCommitResolver> resolvers = new ArrayList<>();
		ArrayList<IRevisionInterpretation> interpretations = new ArrayList<>();

		try {
			for (var extractionPatternAndInterpretation : extractionPatternsAndInterpretations) {
				var extractor = PatternBasedItemPathExtractor.create(extractionPatternAndInterpretation.getFirst(), "revision");
				IRevisionInterpretation interpretation = ERevisionInterpretationFactory.createFromDescriptor(
						extractionPatternAndInterpretation.getSecond(),
						context);
				interpretations.add(interpretation);

				resolvers.add(new ItemPathBasedCommitResolver(extractor, interpretation));
			}
		} catch (Exception e) {
			// If building any pair fails, the interpretations already created are closed before
			// rethrowing, and close failures are attached as suppressed to the original exception.
			for (IRevisionInterpretation created : interpretations) {
				try {
					created.close();
				} catch (Exception closeException) {
					e.addSuppressed(closeException);
				}
			}
			throw e;
		}
		// The resolvers keep list order, which CompoundCommitResolver uses as precedence.
		return new CompoundCommitResolver(resolvers, allowExtractionFailures);
	}

	public boolean validateRevision(String revision, @Nullable String branchName, RevisionInterpretationContext revisionInterpretationContext) {
		// Compiled with extraction failures allowed, so a failure of all resolvers is logged
		// rather than thrown, and try-with-resources closes every interpretation afterwards. A
		// RepositoryException from compiling, resolving or closing counts as invalid.
		try (CompoundCommitResolver resolver = compile(revisionInterpretationContext, true)) {
			return resolver.resolveCommit(revision, branchName).hasCommit();
		} catch (RepositoryException e) {
			return false;
		}
	}

	/**
	 * Validates the resolver descriptor's fields.
	 */
	public void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		// Reported as a ConnectorValidationException, the form every check in this method uses.
		if (extractionPatternsAndInterpretations.isEmpty()) {
			throw new ConnectorValidationException("No extraction patterns were provided.");
		}

		validatePatterns(extractionPatternsAndInterpretations.getFirstList());
		validateInterpretations(extractionPatternsAndInterpretations.getSecondList(), context);

		this.validateReferencedConnectorId();
	}

	/**
	 * Each pattern must contain a capturing group, and the checker names it "Extraction pattern"
	 * in its messages.
	 */
	private static void validatePatterns(List<String> patterns) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(patterns, pattern -> ConnectorUtils.validateCapturingGroupInRegexPattern(pattern, "Extraction pattern"));
	}

	private void validateReferencedConnectorId() throws ConnectorValidationException {
		// Each descriptor is asked for its referenced connector ID, and those without one are
		// dropped. Two descriptors referencing "a" and "b" fail with "[a, b]" listed, while a
		// single reference next to any number of non-referencing descriptors passes.
		List<String> referencedConnectorIds = CollectionValidationUtils.validateAndMap(
						extractionPatternsAndInterpretations.getSecondList(),
						ERevisionInterpretationFactory::getReferencedConnectorId
				)
				.stream()
				.filter(Optional::isPresent)
				.map(Optional::get)
				.toList();
		if (referencedConnectorIds.size() > 1) {
			throw new ConnectorValidationException("Configuration references multiple connectors, but at most one connector reference is supported: [%s].".formatted(String.join(", ", referencedConnectorIds)));
		}
	}

	/**
	 * Validates each interpretation descriptor by constructing an {@link IRevisionInterpretation} from it.
	 */
	private static void validateInterpretations(List<String> interpretations,
			ConfigurationInitializationContext context) throws ConnectorValidationException {
		CollectionValidationUtils.validateCollection(interpretations, validateInterpretation(context));
	}

	/**
	 * Binds the context into the one-argument consumer form that validateCollection takes.
	 */
	private static ConsumerWithException<String, Exception> validateInterpretation(
			ConfigurationInitializationContext context) {
		return interpretation -> validateInterpretationWithContext(context,
				interpretation);
	}

	private static void validateInterpretationWithContext(ConfigurationInitializationContext context,
			String interpretation) throws ConnectorValidationException {
		try {
			if (ERevisionInterpretationFactory.getReferencedConnectorId(interpretation).isPresent()) {
				// Skipping referenced connectors as we cannot test any available connector here.
				return;
			}

			// Create minimal context for validation
			RevisionInterpretationContext revisionInterpretationContext = new RevisionInterpretationContext(
					context.getExternalAccountProvider(),
					Collections.emptyMap(),
					null,
					null,
					EmptyCommitTree::new,
					null,
					new RepositoryRevisionIndex()
			);
			// Use factory and close the interpretation
			ERevisionInterpretationFactory.createFromDescriptor(interpretation, revisionInterpretationContext).close();

			// Additional validation for date formats
			if (interpretation.toLowerCase().startsWith(ERevisionInterpretationFactory.DATE.name().toLowerCase())
					&& interpretation.contains("Y")) {
				// The prefix test is case-insensitive, but contains runs on the original string,
				// so an uppercase Y anywhere in a DATE descriptor triggers this. It is checked
				// only after the interpretation was built successfully.
				throw new ConnectorValidationException(
						"Found uppercase 'Y' in date pattern '" + interpretation + "', which refers to the "
								+ "week year. You will probably want to use lowercase 'y' instead.");
			}
		} catch (RepositoryException exception) {
			// Factory errors surface as validation errors and keep their cause.
			throw new ConnectorValidationException(exception);
		}
	}
}
