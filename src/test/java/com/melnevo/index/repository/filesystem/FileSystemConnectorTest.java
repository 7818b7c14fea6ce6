package com.melnevo.index.repository.filesystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.index.repository.ConnectorProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** A project on a folder, analysed through the server's scheduling. */
class FileSystemConnectorTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * The included files of the folder become the project's files, and a later change of the folder is imported too.
	 * With a polling interval of one second the synchronizer is due at every periodic scheduling, so the worker runs
	 * until the job limit.
	 */
	@Test
	void filesOfTheFolderAreTheProjectsFiles() throws Exception {
		Path folder = Files.createTempDirectory("fs-connector");
		Files.createDirectories(folder.resolve("src"));
		Files.writeString(folder.resolve("src/A.java"), "class A {}\n");
		Files.writeString(folder.resolve("src/notes.txt"), "not included\n");
		// the administrator grants access to the folder (server option "File System Access Whitelist")
		HttpResponse<String> option = SERVER.getAsAdmin("options/server/" + FileSystemAccessOption.OPTION_NAME);
		List<String> paths = new ArrayList<>(List.of(folder.toString()));
		if (option.statusCode() == 200) {
			JsonUtils.deserializeFromJson(option.body(), FileSystemAccessOption.class).getAccessibleFilepaths()
					.forEach(path -> paths.add(path.toString()));
		}
		assertEquals(204, SERVER.send(SERVER.request("options/server/" + FileSystemAccessOption.OPTION_NAME)
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(JsonUtils
						.serializeToJSON(Map.of("accessibleFilepaths", String.join("\n", paths))))),
				"admin:" + SERVER.adminKey).statusCode());
		HttpResponse<String> created = SERVER.send(SERVER.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"fs\",\"publicIds\":[\"fs\"],\"codeScopes\":"
						+ "[{\"name\":\"Default\",\"profile\":\"Java (default)\"}],\"connectors\":[{\"type\":"
						+ "\"File System\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":"
						+ "{\"Connector Identifier\":\"fs\",\"Input directory\":\"" + folder + "\",\"Included file names\":"
						+ "\"**.java\",\"Default branch name\":\"master\",\"Polling interval\":\"1\"}}]}")),
				"admin:" + SERVER.adminKey);
		assertEquals(201, created.statusCode(), created.body());
		ServerWorker.runJobs("fs", 300);
		String files = SERVER.getAsAdmin("projects/fs/directory?uniform-path=src").body();
		assertTrue(files.contains("A.java") && !files.contains("notes.txt"), files);

		Files.writeString(folder.resolve("src/B.java"), "class B {}\n");
		ServerWorker.runJobs("fs", 300);
		HttpResponse<String> file = SERVER.getAsAdmin("projects/fs/source-code-download/src/B.java");
		assertTrue(file.body().contains("class B"), file.statusCode() + file.body());
	}

	/**
	 * When the folder changed again before the first import was stored, each import still stores the change and the
	 * content of its own revision, not those of the newest one.
	 */
	@Test
	void importStoresTheContentOfItsOwnRevision(@TempDir Path folder) throws Exception {
		Path file = folder.resolve("A.java");
		Files.writeString(file, "class A {}\n");
		ConnectorConfiguration configuration = ConnectorProject.fileSystemConfiguration("File System", "fs", folder);
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			project.allowFileSystemAccess(folder);

			CommitDescriptor first = scheduledCommit(project.run(FileSystemChangeRetriever.class, null));
			// the second import gets a later timestamp, and the changed file a later modification time
			Thread.sleep(5);
			Files.writeString(file, "class A { int a; }\n");
			Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000));
			project.run(FileSystemChangeRetriever.class, null);

			// the persister of the first commit schedules the second one
			CommitDescriptor second = scheduledCommit(project.run(FileSystemChangePersister.class, first));
			project.run(FileSystemContentUpdater.class, first);
			project.run(FileSystemChangePersister.class, second);
			project.run(FileSystemContentUpdater.class, second);
			assertEquals("class A {}\n", textAt(project, first));
			assertEquals("class A { int a; }\n", textAt(project, second));
		});
	}

	/** A connector with a report mapping but no included file names, which validation accepts, is set up and imports. */
	@Test
	void connectorWithOnlyAReportMappingIsSetUp(@TempDir Path folder) throws Exception {
		Files.writeString(folder.resolve("jacoco.xml"), "<report/>\n");
		ConnectorConfiguration configuration = ConnectorProject.fileSystemConfiguration("File System", "fs", folder);
		configuration.setOptionValue("Included file names", "");
		configuration.setOptionValue("Analysis report mapping", "**/jacoco.xml -> JACOCO");
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			project.allowFileSystemAccess(folder);
			scheduledCommit(project.run(FileSystemChangeRetriever.class, null));
		});
	}

	/** A language mapping whose pattern names a directory gives the files below that directory its language. */
	@Test
	void languageMappingWithDirectoryPattern(@TempDir Path folder) throws Exception {
		Files.createDirectories(folder.resolve("legacy"));
		Files.writeString(folder.resolve("legacy/A.jav"), "class A {}\n");
		ConnectorConfiguration configuration = ConnectorProject.fileSystemConfiguration("File System", "fs", folder);
		configuration.setOptionValue("Included file names", "**.jav");
		configuration.setOptionValue("Language mapping", "legacy/*.jav -> JAVA");
		ConnectorProject.inContainer(() -> {
			ConnectorProject project = new ConnectorProject(configuration);
			project.allowFileSystemAccess(folder);
			CommitDescriptor commit = project.update(FileSystemChangeRetriever.class, FileSystemChangePersister.class,
					FileSystemContentUpdater.class).getLast();
			assertEquals(ELanguage.JAVA, project.indexLayer.openProjectStorageSystem(project.projectId).openProjectIndex(
					BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commit)).getTokenElement("legacy/A.jav")
					.getLanguage());
		});
	}

	/** Returns the single commit the run scheduled. */
	private static CommitDescriptor scheduledCommit(List<IPostTriggerAction> actions) {
		List<CommitDescriptor> commits = actions.stream()
				.filter(IPostTriggerAction.ScheduleCommits.class::isInstance)
				.flatMap(action -> ((IPostTriggerAction.ScheduleCommits) action).commits().stream()).toList();
		assertEquals(1, commits.size(), actions.toString());
		return commits.getFirst();
	}

	/** Returns the stored text of A.java at the commit. */
	private static String textAt(ConnectorProject project, CommitDescriptor commit) throws Exception {
		return project.indexLayer.openProjectStorageSystem(project.projectId)
				.openProjectIndex(BasicTokenElementIndex.class, HistoryAccessOption.readCommit(commit))
				.getTokenElement("A.java").getText();
	}
}
