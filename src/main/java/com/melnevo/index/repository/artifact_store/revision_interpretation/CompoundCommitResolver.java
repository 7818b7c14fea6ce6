/*
 * Combines an ordered list of commit resolvers into one by asking each in turn and taking the
 * first usable result. Failures from single resolvers are collected instead of thrown at once.
 * After the loop they become one aggregated exception, which is logged or thrown depending on
 * whether any resolver answered without error and on the allowExtractionFailures flag. During
 * commit resolution, results without a commit are held back so a later resolver can still supply
 * one; if none does, a NotYetAvailable result wins over an aggregated Unresolvable one. Closing
 * closes every wrapped resolver.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * {@link IArtifactStoreCommitResolver} which chains multiple other resolvers.
 * <p>
 * Each resolver is tried in the provided order, the first one to produce a result is used.
 */
@NullMarked
public class CompoundCommitResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Stored as passed in; the list order is the precedence order for every lookup below.
	 */
	private final List<IArtifactStoreCommitResolver> resolvers;
	/**
	 * When true, an aggregated exception that would otherwise be thrown is only logged as a
	 * warning.
	 */
	private final boolean allowExtractionFailures;

	/* package */ CompoundCommitResolver(List<IArtifactStoreCommitResolver> resolvers, boolean allowExtractionFailures) {
		this.resolvers = resolvers;
		this.allowExtractionFailures = allowExtractionFailures;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
			@Nullable String branchName) throws RepositoryException {
		// Filled as a side effect inside the lambda below and read only after findFirst has
		// finished the sequential stream.
		List<Exception> exceptions = new ArrayList<>();
		// The stream is lazy, so findFirst stops calling resolvers once one returns a non-empty
		// result; later resolvers are not asked, and their exceptions are never collected.
		Optional<Pair<String, CommitDescriptor>> resolvedRevisionAndTimestamp = resolvers.stream().map(resolver -> {
			try {
				Optional<Pair<String, CommitDescriptor>> resolved = resolver.resolveRevisionAndCommit(item,
						branchName);
				LOGGER.debug("Resolver '{}' extracted and resolved '{}' from item '{}' with branch name '{}'.", resolver,
						resolved, item, branchName);
				return resolved;
			} catch (RepositoryException e) {
				exceptions.add(e);
				// A failing resolver is treated like one that found nothing, so the search moves
				// on to the next.
				return Optional.<Pair<String, CommitDescriptor>>empty();
			}
		}).flatMap(Optional::stream).findFirst();
		// An empty result means every resolver was tried, and the count passed is all resolvers.
		// For example, with 3 resolvers where 1 throws and 2 return empty, 1 < 3, so the failure
		// is only logged and empty is returned; if all 3 throw, the failure is thrown unless
		// extraction failures are allowed.
		if (resolvedRevisionAndTimestamp.isEmpty() && !exceptions.isEmpty()) {
			logOrThrowAggregatedException(
					"'%s' encountered an error during timestamp interpretation of path: %s".formatted(this,
							item.getFullPath()),
					exceptions, resolvers.size());
		}
		return resolvedRevisionAndTimestamp;
	}

	@Override
	public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName)
			throws RepositoryException {
		// Each result is wrapped in a non-empty Optional, so the shared loop returns empty only
		// when the resolver list is empty; that case falls back to an Unresolvable with the plain
		// "No resolver could resolve" reason.
		return resolveCommitAcrossResolvers(
				"revision '%s'".formatted(revision),
				resolver -> Optional.of(resolver.resolveCommit(revision, branchName)))
				.orElseGet(() -> new CommitResolutionResult.Unresolvable(
						buildAggregatedUnresolvableReason("revision '%s'".formatted(revision), List.of())));
	}

	@Override
	public Optional<CommitResolutionResult> resolveCommit(
			IArtifactStoreCommitResolver.ResolveRevisionResult revisionResult,
			@Nullable String branchName) throws RepositoryException {
		// The resolver's own Optional is passed through, so a resolver that declines is skipped
		// entirely, and if all decline the caller gets an empty Optional.
		return resolveCommitAcrossResolvers(
				"revision '%s' of type '%s'".formatted(revisionResult.revision(), revisionResult.revisionType()),
				resolver -> resolver.resolveCommit(revisionResult, branchName));
	}

	/**
	 * Resolves a commit across all resolvers. Exceptions from individual resolvers are deferred: iteration continues
	 * past them. Deferred exceptions are only forwarded to {@link #logOrThrowAggregatedException} after all resolvers
	 * are exhausted.
	 */
	private Optional<CommitResolutionResult> resolveCommitAcrossResolvers(
			String revisionDescription,
			FunctionWithException<IArtifactStoreCommitResolver, Optional<CommitResolutionResult>, RepositoryException> resolveWithResolver)
			throws RepositoryException {
		// Results that exist but carry no commit, such as NotYetAvailable or Unresolvable, are
		// kept for the precedence decision after the loop.
		List<CommitResolutionResult> resultsWithoutCommit = new ArrayList<>();
		List<Exception> exceptions = new ArrayList<>();
		for (IArtifactStoreCommitResolver resolver : resolvers) {
			try {
				Optional<CommitResolutionResult> resolverResult = resolveWithResolver.apply(resolver);
				if (resolverResult.isEmpty()) {
					continue;
				}
				if (!resolverResult.get().hasCommit()) {
					resultsWithoutCommit.add(resolverResult.get());
					continue;
				}
				// The first result that carries a commit ends the search and discards the
				// commitless results and exceptions collected so far.
				return resolverResult;
			} catch (RepositoryException e) {
				exceptions.add(e);
			}
		}
		return selectByPrecedence(resultsWithoutCommit, exceptions, revisionDescription);
	}

	/**
	 * Selects the final result from the collected results and exceptions.
	 * <p>
	 * Precedence: (1) if any exception is present, log or throw the aggregated exception; (2) if a
	 * {@link CommitResolutionResult.NotYetAvailable} result exists, return it; (3) otherwise return an aggregated
	 * {@link CommitResolutionResult.Unresolvable} result.
	 */
	private Optional<CommitResolutionResult> selectByPrecedence(List<CommitResolutionResult> resultsWithoutCommit, List<Exception> exceptions, String revisionDescription) throws RepositoryException {
		// Every resolver returned empty, or there were none, so nothing is reported.
		if (resultsWithoutCommit.isEmpty() && exceptions.isEmpty()) {
			return Optional.empty();
		}
		if (!exceptions.isEmpty()) {
			// Resolvers that returned an empty Optional are not counted. For example, 2
			// Unresolvable results and 1 exception give a count of 3 against 1 exception, so the
			// aggregate is only logged and selection continues.
			int participatingResolverCount = resultsWithoutCommit.size() + exceptions.size();
			logOrThrowAggregatedException(
					"Failed to resolve timestamp for %s using '%s'.".formatted(revisionDescription, this), exceptions,
					participatingResolverCount);
		}
		// Reached when no exception occurred or the aggregate was only logged. The first
		// NotYetAvailable in resolver order beats any Unresolvable results.
		Optional<CommitResolutionResult> firstNotYetAvailable = resultsWithoutCommit.stream()
				.filter(result -> result instanceof CommitResolutionResult.NotYetAvailable).findFirst();
		if (firstNotYetAvailable.isPresent()) {
			return firstNotYetAvailable;
		}
		LOGGER.warn("No resolver could handle {}.", revisionDescription);
		// If every participant threw and the flag allowed it, the list is empty and the reason
		// falls back to the plain sentence.
		return Optional
				.of(new CommitResolutionResult.Unresolvable(
						buildAggregatedUnresolvableReason(revisionDescription, resultsWithoutCommit)));
	}

	/**
	 * Only Unresolvable results contribute their reasons. For example, reasons "a" and "b" for
	 * revision 'x' yield "No resolver could resolve revision 'x':", followed by "  - a" and "  -
	 * b" on their own lines; without any reasons only the first sentence remains.
	 */
	private static String buildAggregatedUnresolvableReason(String revisionDescription,
			List<CommitResolutionResult> commitlessResults) {
		List<String> unresolvableReasons = commitlessResults.stream()
				.filter(CommitResolutionResult.Unresolvable.class::isInstance)
				.map(result -> ((CommitResolutionResult.Unresolvable) result).reason())
				.toList();
		if (unresolvableReasons.isEmpty()) {
			return "No resolver could resolve %s".formatted(revisionDescription);
		}
		return "No resolver could resolve %s:\n  - %s".formatted(revisionDescription,
				String.join("\n  - ", unresolvableReasons));
	}

	@Override
	public Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> resolveRevision(ArtifactStoreItemData itemData) {
		// Extraction is tried in order and the first resolver that yields a revision wins; this
		// method declares no checked exception, so nothing is aggregated.
		return resolvers.stream()
				.map(resolver -> resolver.resolveRevision(itemData))
				.flatMap(Optional::stream)
				.findFirst();
	}

	@Override
	public void close() throws RepositoryException {
		// If one close throws, the remaining resolvers are still closed and the first exception is rethrown.
		RepositoryException firstException = null;
		for (IArtifactStoreCommitResolver resolver : resolvers) {
			try {
				resolver.close();
			} catch (RepositoryException e) {
				if (firstException == null) {
					firstException = e;
				} else {
					// Later close failures are attached to the first one, so each failure stays
					// visible in the rethrown exception.
					firstException.addSuppressed(e);
				}
			}
		}
		if (firstException != null) {
			throw firstException;
		}
	}

	@Override
	public String toString() {
		// Also used in the aggregated error messages, which embed this object through
		// formatted(this).
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	private void logOrThrowAggregatedException(String message, List<Exception> exceptions, int participatingResolverCount) throws RepositoryException {
		// The messages of all collected exceptions are appended, and each exception is also
		// attached as suppressed so its stack trace is kept.
		RepositoryException aggregatedException = new RepositoryException(message + "\nAll messages:\n" + exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("\n")));
		exceptions.forEach(aggregatedException::addSuppressed);
		// Fewer exceptions than participating resolvers means at least one resolver answered
		// without error, so the failure is only logged at info and the caller goes on with the
		// remaining result.
		if (exceptions.size() < participatingResolverCount) {
			LOGGER.atInfo().withThrowable(aggregatedException).log(
					"Some resolver returned a valid empty result; assuming this revision is not relevant.");
			return;
		}
		// When every participant failed, this configuration flag decides between a warning and the
		// thrown aggregate.
		if (allowExtractionFailures) {
			LOGGER.atWarn().withThrowable(aggregatedException).log("Ignoring extraction failure due to configuration setting.");
			return;
		}

		throw aggregatedException;
	}
}
