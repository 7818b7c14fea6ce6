package com.melnevo.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.ConnectorProject;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** A project on a folder: its files are read through the triggers the file-system connector registers. */
class FileSystemConnectorTest {

	/** The included files of the folder become the project's files; a second update finds no change. */
	@Test
	void filesOfTheFolderAreTheProjectsFiles(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("src"));
		Files.writeString(folder.resolve("src/A.java"), "class A {}\n");
		Files.writeString(folder.resolve("src/B.java"), "class B {}\n");
		Files.writeString(folder.resolve("notes.txt"), "not included\n");
		ConnectorConfiguration configuration = new ConnectorConfiguration("File System", "Connector Identifier");
		configuration.setOptionValue("Connector Identifier", "fs");
		configuration.setOptionValue("Input directory", folder.toString());
		configuration.setOptionValue("Included file names", "**.java");
		// a required option, which clients send with the descriptor's default
		configuration.setOptionValue("Default branch name", FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME);
		ConnectorProject.inContainer(() -> {
		ConnectorProject project = new ConnectorProject(configuration);
		// the administrator grants access to the folder (server option "File System Access Whitelist")
		ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY,
				FileSystemAccessOption.OPTION_NAME, null, JsonUtils.deserializeFromJson(JsonUtils.serializeToJSON(
						Map.of("accessibleFilepaths", folder.toString())), FileSystemAccessOption.class),
				project.indexLayer.openGlobalIndex(ServerOptionIndex.class));

		List<CommitDescriptor> commits = project.update(FileSystemChangeRetriever.class,
				FileSystemChangePersister.class, FileSystemContentUpdater.class);
		assertEquals(1, commits.size());
		BasicTokenElementIndex files = project.indexLayer.openProjectStorageSystem(project.projectId)
				.openProjectIndex(BasicTokenElementIndex.class,
						HistoryAccessOption.readCommit(commits.get(0)));
		assertEquals(List.of("src/A.java", "src/B.java"), files.getAllUniformPaths().stream().sorted().toList());
		assertEquals(List.of(), project.update(FileSystemChangeRetriever.class, FileSystemChangePersister.class,
				FileSystemContentUpdater.class));
		});
	}
}
