package com.melnevo.index.repository.filesystem.multiversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.ConnectorProject;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;

/** A project on a folder whose subfolders are its revisions. */
class MultiVersionFileSystemConnectorTest {

	/** Each revision folder becomes a commit; the last one's files are the project's files. */
	@Test
	void revisionFoldersAreTheProjectsCommits(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("1000"));
		Files.writeString(folder.resolve("1000/A.java"), "class A {}\n");
		Files.createDirectories(folder.resolve("2000"));
		Files.writeString(folder.resolve("2000/A.java"), "class A { int a; }\n");
		Files.writeString(folder.resolve("2000/B.java"), "class B {}\n");
		ConnectorConfiguration configuration = new ConnectorConfiguration("Multi-Version File System",
				"Connector Identifier");
		configuration.setOptionValue("Connector Identifier", "mvfs");
		configuration.setOptionValue("Input directory", folder.toString());
		configuration.setOptionValue("Included file names", "**.java");
		configuration.setOptionValue("Default branch name",
				FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME);
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
					FileSystemAccessOption.OPTION_NAME, null, JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(
							Map.of("accessibleFilepaths", folder.toString())), FileSystemAccessOption.class),
					project.indexLayer.openGlobalIndex(ServerOptionIndex.class));

			List<CommitDescriptor> commits = project.update(MultiVersionFileSystemChangeRetriever.class,
					MultiVersionFileSystemChangePersister.class, MultiVersionFileSystemContentUpdater.class);
			assertEquals(List.of(1000L, 2000L), commits.stream().map(CommitDescriptor::getTimestamp).toList());
			BasicTokenElementIndex files = project.indexLayer.openProjectStorageSystem(project.projectId)
					.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commits.get(1)));
			assertEquals(List.of("A.java", "B.java"), files.getAllUniformPaths().stream().sorted().toList());
		});
	}

	/** A folder whose only subfolder is a common one has no revision folder: the connector's check says so. */
	@Test
	void folderWithOnlyCommonFolderHasNoRevisions(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("common-lib"));
		Files.writeString(folder.resolve("common-lib/A.java"), "class A {}\n");
		ConnectorConfiguration configuration = new ConnectorConfiguration("Multi-Version File System",
				"Connector Identifier");
		configuration.setOptionValue("Connector Identifier", "mvfs");
		configuration.setOptionValue("Input directory", folder.toString());
		configuration.setOptionValue("Included file names", "**.java");
		configuration.setOptionValue("Default branch name",
				FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME);
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
					FileSystemAccessOption.OPTION_NAME, null, JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(
							Map.of("accessibleFilepaths", folder.toString())), FileSystemAccessOption.class),
					project.indexLayer.openGlobalIndex(ServerOptionIndex.class));

			ConnectorValidationException refusal = assertThrows(ConnectorValidationException.class,
					project.connector::validate);
			assertEquals("No revisions/subdirectories found!", refusal.getMessage());
		});
	}
}
