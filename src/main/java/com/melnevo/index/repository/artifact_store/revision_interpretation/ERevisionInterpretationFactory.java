package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.RepositoryException;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Enumerates options for how {@link com.melnevo.index.repository.artifact_store.ArtifactStoreConfiguration#revisionRegex} can be interpreted.
 */
public enum ERevisionInterpretationFactory {

	/** Parses the match according to the date format given as parameter. */
	DATE {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
				RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
			// The parameter is the date pattern; an invalid pattern fails here at configuration
			// time rather than on each revision.
			return RevisionIsDateInterpretation.create(descriptorParameter);
		}
	},
	/** Assumes that the match represents a numeric timestamp. The parameter specifies its granularity. */
	TIMESTAMP {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
				RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
			// The parameter must be exactly "millis" or "seconds"; anything else fails here.
			return RevisionIsTimestampInterpretation.create(descriptorParameter);
		}
	},
	/**
	 * Interprets the match as Subversion revision and uses the matching Subversion repository in order to look up the
	 * corresponding timestamp. The parameter specifies the Melnevo credentials key.
	 */
	SVN {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
				RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
			// The cache binding may be null when the context lacks a foreign repository identifier
			// or a cache index; the interpretation then runs without a persistent cache.
			return new SvnRevisionInterpretation(
					resolveCredentials(descriptorParameter, revisionInterpretationContext.externalAccountProvider()),
					buildCacheBinding(revisionInterpretationContext));
		}
	},

	/**
	 * Interprets the match as Git hash and uses the matching Git repository in order to look up the
	 * corresponding timestamp. Supports only local repositories. The parameter specifies the Melnevo credentials key.
	 */
	GIT {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
				RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
			return new GitRevisionInterpretation(
					resolveCredentials(descriptorParameter, revisionInterpretationContext.externalAccountProvider()));
		}
	},
	/**
	 * Interprets the match as a revision of a connector's repository that is a foreign repository in another
	 * connectors artifact graph, by mapping it to the corresponding commit obtained through the {@link com.melnevo.index.repository.IRepositoryConnector#getCommitTree()
	 * commit tree}. The parameter optionally specifies the foreign connector's ID. If no connector ID is specified,
	 * the same connector's commit tree is used to look up the corresponding commit.
	 */
	CONNECTOR(true) {

		// For this constant the parameter is optional, so an absent parameter arrives here as the
		// empty string.
		@Override
		protected IRevisionInterpretation createFromParameter(String referencedConnectorIdentifier,
				RevisionInterpretationContext revisionInterpretationContext) {
			// if no foreign connector is specified we use the current repository
			if (StringUtils.isEmpty(referencedConnectorIdentifier)) {
				return new ConnectorIndependentRevisionInterpretation(
						revisionInterpretationContext.repositoryRevisionIndex(),
						revisionInterpretationContext.ownConnectorIdentifier());
			}

			// An identifier absent from the map yields null and falls through to the generic
			// connector interpretation below.
			ERepositoryConnector referencedConnectorType = revisionInterpretationContext.foreignConnectorTypesById()
					.get(referencedConnectorIdentifier);
			// Git-based foreign connectors get a map lookup by revision string; all other
			// connector types use the generic commit tree interpretation.
			if (referencedConnectorType != null && referencedConnectorType.isGitBased()) {
				return new GitConnectorRevisionInterpretation(
						revisionInterpretationContext.getForeignCommitTreeSupplier());
			}
			return new ConnectorRevisionInterpretation(revisionInterpretationContext.getForeignCommitTreeSupplier());
		}

	};

	private final boolean isParameterOptional;

	/**
	 * Only CONNECTOR passes true; every other constant requires a parameter after the colon.
	 */
	ERevisionInterpretationFactory(boolean isParameterOptional) {
		this.isParameterOptional = isParameterOptional;
	}

	ERevisionInterpretationFactory() {
		this(false);
	}

	/**
	 * Creates the mapper for the given strategy and parameter string.
	 */
	public static IRevisionInterpretation createFromDescriptor(String stringDescriptor,
			RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException {
		// Parsing fails with a RepositoryException for an unknown name or a missing required
		// parameter, before any interpretation is built.
		RevisionInterpretationDescriptor descriptor = RevisionInterpretationDescriptor.fromString(stringDescriptor);
		// An absent optional parameter becomes "", which CONNECTOR treats as "use the own
		// connector".
		return descriptor.interpretation().createFromParameter(descriptor.parameter().orElse(""),
				revisionInterpretationContext);
	}

	/**
	 * For revision type connector, the parameter of the revision interpretation refers to the connector id of another
	 * repository connector. Returns <code>Optional.empty()</code> in all other cases.
	 */
	public static Optional<String> getReferencedConnectorId(String interpretationDescriptor) throws RepositoryException {
		RevisionInterpretationDescriptor descriptor = RevisionInterpretationDescriptor.fromString(
				interpretationDescriptor);
		// For CONNECTOR an empty string after the colon, as in "connector:", is returned as
		// present but empty, not as Optional.empty().
		if (descriptor.interpretation() == CONNECTOR) {
			return descriptor.parameter();
		}
		return Optional.empty();
	}

	/**
	 * Creates a new {@link IRevisionInterpretation} instance that matches the given strategy and parameter.
	 */
	protected abstract IRevisionInterpretation createFromParameter(String descriptorParameter,
			RevisionInterpretationContext revisionInterpretationContext) throws RepositoryException;

	private static ExternalAccount resolveCredentials(String id, IExternalAccountProvider externalAccountProvider)
			throws RepositoryException {
		try {
			// A StorageException from the provider and a missing account both surface as
			// RepositoryException, so callers handle one exception type.
			return externalAccountProvider.getExternalAccount(id).orElseThrow(
					() -> new RepositoryException("Credentials with id " + id + " not found!"));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private static SvnRevisionInterpretation.@Nullable PersistentCacheBinding buildCacheBinding(
			RevisionInterpretationContext context) {
		// Both values are needed for a binding; if either is null, no persistent cache is used.
		if (context.foreignRepositoryIdentifier() == null
				|| context.artifactStoreCommitResolutionCacheIndex() == null) {
			return null;
		}
		return new SvnRevisionInterpretation.PersistentCacheBinding(context.foreignRepositoryIdentifier(),
				context.artifactStoreCommitResolutionCacheIndex());
	}

	/**
	 * A revision interpretation configuration. Consists of the interpretation ({@link
	 * ERevisionInterpretationFactory}) and an optional parameter for it.
	 * <p>
	 * The interpretation and optional parameter are separated by a colon (':'). The syntax is
	 * <code>interpretationName:parameter</code> with non-optional and <code>interpretationName[:parameter]</code> with
	 * optional parameter.
	 */
	private record RevisionInterpretationDescriptor(ERevisionInterpretationFactory interpretation,
												   Optional<String> parameter) {
		private static RevisionInterpretationDescriptor fromString(String rawDescriptor) throws RepositoryException {
			// The limit of 2 splits only at the first colon, so the parameter may itself contain
			// colons; for example "date:HH:mm" gives the name "date" and the parameter "HH:mm".
			String[] parts = rawDescriptor.split(":", 2);

			ERevisionInterpretationFactory interpretation = determineInterpretation(parts[0]);
			// A name without a colon is only accepted for optional-parameter interpretations; for
			// example "connector" is valid but "date" is not.
			if (!interpretation.isParameterOptional && parts.length < 2) {
				throw new RepositoryException("Invalid timestamp interpretation '%s': missing colon!".formatted(rawDescriptor));
			}
			return new RevisionInterpretationDescriptor(interpretation,
					parts.length == 2 ? Optional.of(parts[1]) : Optional.empty());
		}

		private static ERevisionInterpretationFactory determineInterpretation(String interpretationName) throws RepositoryException {
			// Names match case-insensitively, so "GIT" and "git" select the same constant.
			ERevisionInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ERevisionInterpretationFactory.class,
					interpretationName);
			if (factory == null) {
				throw new RepositoryException("Unknown timestamp interpretation: '%s'".formatted(interpretationName));
			}
			return factory;
		}
	}
}
