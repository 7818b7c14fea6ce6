package com.melnevo.index.repository.svn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.ConnectorProject;

/** A project on a local Subversion repository: the connector lists its revisions and reads their files. */
class SvnConnectorTest {

	/** Both revisions become commits; the files of the last one are the project's files. */
	@Test
	void revisionsOfTheRepositoryAreTheProjectsCommits(@TempDir Path directory) throws Exception {
		FSRepositoryFactory.setup();
		SVNURL url = SVNRepositoryFactory.createLocalRepository(directory.resolve("repo").toFile(), true, false);
		SVNRepository repository = SVNRepositoryFactory.create(url);
		commit(repository, "first", "A.java");
		commit(repository, "second", "B.java");
		repository.closeSession();

		ConnectorConfiguration configuration = new ConnectorConfiguration("Subversion", "Connector Identifier");
		configuration.setOptionValue("Connector Identifier", "svn");
		configuration.setOptionValue("Account", "local-svn");
		configuration.setOptionValue("Default branch name", SVNRepositoryConnectorDescriptor.DEFAULT_BRANCH_NAME);
		configuration.setOptionValue("Included file names", "**.java");
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration, indexLayer -> indexLayer
					.openGlobalIndex(ExternalAccountIndex.class)
					.setExternalAccount(new ExternalAccount("local-svn", url.toString())));
			// the scheduler reruns the synchronizer until the log cache holds the whole log (a first run reads 2 entries)
			for (int run = 0; run < 3; run++) {
				project.run(SvnChangeSynchronizer.class, null);
			}
			List<CommitDescriptor> commits = project.update(SvnChangeRetriever.class, SvnChangePersister.class,
					SvnContentUpdater.class);
			assertEquals(2, commits.size());
			BasicTokenElementIndex files = project.indexLayer.openProjectStorageSystem(project.projectId)
					.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commits.get(1)));
			assertEquals(List.of("A.java", "B.java"), files.getAllUniformPaths().stream().sorted().toList());
		});
	}

	/** Commits one added file through SVNKit's commit editor. */
	private static void commit(SVNRepository repository, String message, String file) throws Exception {
		ISVNEditor editor = repository.getCommitEditor(message, null);
		editor.openRoot(-1);
		editor.addFile(file, null, -1);
		editor.applyTextDelta(file, null);
		String checksum = new SVNDeltaGenerator().sendDelta(file,
				new ByteArrayInputStream(("class " + file + " {}\n").getBytes(StandardCharsets.UTF_8)), editor, true);
		editor.closeFile(file, checksum);
		editor.closeDir();
		editor.closeEdit();
	}
}
