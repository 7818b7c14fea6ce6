/*
 * Checks the multi-version file-system connector on a temporary folder. The first test shows
 * numbered subfolders becoming commits and the last one supplying the project's files. The second
 * shows a folder holding only a common subfolder failing the connector's check. Each test writes
 * its files first, then builds a configuration for the folder. Inside the container it creates the
 * project and grants it access to the folder before updating or validating.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.repository.ConnectorProject;

/** A project on a folder whose subfolders are its revisions. */
class MultiVersionFileSystemConnectorTest {

	/** Each revision folder becomes a commit; the last one's files are the project's files. */
	@Test
	void revisionFoldersAreTheProjectsCommits(@TempDir Path folder) throws Exception {
		// The folder names come back as the commit timestamps 1000 and 2000, in that order.
		Files.createDirectories(folder.resolve("1000"));
		Files.writeString(folder.resolve("1000/A.java"), "class A {}\n");
		Files.createDirectories(folder.resolve("2000"));
		Files.writeString(folder.resolve("2000/A.java"), "class A { int a; }\n");
		Files.writeString(folder.resolve("2000/B.java"), "class B {}\n");
		ConnectorConfiguration configuration = ConnectorProject.fileSystemConfiguration("Multi-Version File System",
				"mvfs", folder);
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			// Granted before the update or the check reads the folder.
			project.allowFileSystemAccess(folder);

			// Runs the retriever, persister and content updater in turn and returns one descriptor
			// per revision folder.
			List<CommitDescriptor> commits = project.update(MultiVersionFileSystemChangeRetriever.class,
					MultiVersionFileSystemChangePersister.class, MultiVersionFileSystemContentUpdater.class);
			assertEquals(List.of(1000L, 2000L), commits.stream().map(CommitDescriptor::getTimestamp).toList());
			// Reads the index as of the second commit, so A.java appears once though both
			// revisions hold it, and B.java appears only from 2000.
			BasicTokenElementIndex files = project.indexLayer.openProjectStorageSystem(project.projectId)
					.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commits.get(1)));
			// Sorting keeps the comparison independent of the order the index returns paths in.
			assertEquals(List.of("A.java", "B.java"), files.getAllUniformPaths().stream().sorted().toList());
		});
	}

	/** A folder whose only subfolder is a common one has no revision folder: the connector's check says so. */
	@Test
	void folderWithOnlyCommonFolderHasNoRevisions(@TempDir Path folder) throws Exception {
		// "common-lib" is the only subfolder, and the message below shows it is not counted as a
		// revision.
		Files.createDirectories(folder.resolve("common-lib"));
		Files.writeString(folder.resolve("common-lib/A.java"), "class A {}\n");
		ConnectorConfiguration configuration = ConnectorProject.fileSystemConfiguration("Multi-Version File System",
				"mvfs", folder);
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			project.allowFileSystemAccess(folder);

			// The check runs with no update before it, and its message must match exactly.
			ConnectorValidationException refusal = assertThrows(ConnectorValidationException.class,
					project.connector::validate);
			assertEquals("No revisions/subdirectories found!", refusal.getMessage());
		});
	}
}
