/*
 * Checks how the program reads a local two-branch Git repository. The first test starts a
 * dependency-injection container and, inside its scope, builds a revision resolver the way a
 * project would: an in-memory index layer, an external account pointing at the repository, a clone
 * directory option, then a Git connector loaded from its configuration and handed to the resolver
 * factory. The resolver then lists the branch refs and maps commits to their branch and commit
 * time. The second test opens the repository directly and checks that it is not reported
 * thread-safe.
 */
package com.melnevo.index.repository.git;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;
import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.index.repository.RevisionResolverFactory;

/**
 * Reads a local repository through a Git connector configured as a project stores it (account, branch analysis),
 * loaded by the connector registry, with the revision resolver the program makes for it.
 */
class GitRevisionResolverTest {

	/** The branches of the repository are listed and its commits are resolved to the branch they belong to. */
	@Test
	void listsBranchesAndResolvesCommits(@TempDir Path directory) throws Exception {
		TwoBranchRepository repository = TwoBranchRepository.create(directory.resolve("repo"));
		// The container is closed in the finally block, so it is released even when an assertion
		// fails.
		ScopedSeContainer container = CdiInitializationContext.buildDefault().initialize();
		try {
			container.runOp(() -> {
				GitRevisionResolver resolver = createResolver(repository, directory.resolve("clones"));

				// Group 1 of the pattern keeps the part after "refs/heads/"; the assertion below
				// shows that the second list holds these short branch names.
				PairList<String, String> branches = resolver
						.getRefsByPrefix(Map.of("refs/heads/", Pattern.compile("refs/heads/(.*)")), true);
				// Sorting makes the comparison independent of the order in which the resolver
				// returns the refs.
				assertEquals("[feature, master]", branches.getSecondList().stream().sorted().toList().toString());
				// JGit gives commit times in whole seconds and the descriptor holds milliseconds,
				// so a commit at 1700000000 s is expected as 1700000000000.
				assertEquals(Optional.of(new CommitDescriptor("feature", repository.three().getCommitTime() * 1000L)),
						resolver.resolveToCommitDescriptor(repository.three().name()));
				assertEquals(Optional.of(new CommitDescriptor("master", repository.two().getCommitTime() * 1000L)),
						resolver.resolveToCommitDescriptor(repository.two().name()));
			});
		} finally {
			container.close();
		}
	}

	/** A local repository on disk detects pack files on reads, so it is not reported safe for concurrent reads. */
	@Test
	void localRepositoryIsNotThreadSafe(@TempDir Path directory) throws Exception {
		TwoBranchRepository repository = TwoBranchRepository.create(directory.resolve("repo"));
		// try-with-resources closes the opened repository after the check.
		try (Repository opened = GitUtils.getExistingLocalRepository(repository.directory().toUri())) {
			assertFalse(GitUtils.isThreadSafe(opened));
		}
	}

	private static GitRevisionResolver createResolver(TwoBranchRepository repository, Path clones) throws Exception {
		// The primary key is set before any storage or index is created below.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.getDefaultKey());
		IndexLayer indexLayer = new IndexLayer(new PartitionedStorageSystem(new InMemoryStore()),
				StorageCacheRegistry.createCacheProvider(new LocalMessageBroker()), new LocalMessageBroker());
		ExternalAccountIndex accounts = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		// The connector below refers to this account by its name "local"; the account's URI is the
		// repository directory.
		accounts.setExternalAccount(new ExternalAccount("local", repository.directory().toUri().toString()));
		RepositoryCloneOption cloneOption = new RepositoryCloneOption();
		// Clones go under the test's temporary directory, so JUnit removes them with it.
		cloneOption.cloneDirectory = clones.toString();
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				RepositoryCloneOption.OPTION_ID, null, cloneOption, indexLayer.openGlobalIndex(ServerOptionIndex.class));

		// The second argument names the option that identifies the connector; it is set to "repo"
		// on the next line.
		ConnectorConfiguration connector = new ConnectorConfiguration("Git", "Connector Identifier");
		connector.setOptionValue("Connector Identifier", "repo");
		connector.setOptionValue("Account", "local");
		connector.setOptionValue("Enable branch analysis", "true");
		InternalProjectId project = new InternalProjectId("project");
		// The cast fails with a ClassCastException if the loaded descriptor is not Git-based.
		GitRepositoryConnectorDescriptorBase descriptor = (GitRepositoryConnectorDescriptorBase) ConnectorUtils
				.loadConnector(connector, new ConfigurationInitializationContext(indexLayer, accounts), project);
		// orElseThrow fails the test if the factory offers no Git-based resolver for this
		// descriptor.
		return RevisionResolverFactory.getGitBasedRevisionResolver(descriptor, project, indexLayer).orElseThrow();
	}
}
