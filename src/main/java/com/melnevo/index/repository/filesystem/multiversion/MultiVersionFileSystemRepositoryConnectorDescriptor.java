/*
 * Registers the multi-version file system connector together with its synchronizer, retriever,
 * persister and content updater step classes, and validates the configured input directory.
 * Revisions are the non-hidden subdirectories of the base directory. Validation parses each one
 * that is not a system name or "common-" directory into a commit, turning parse failures into
 * ConnectorValidationException. It then requires the earliest commit's timestamp to be at least 2.
 * The connection applies the same name filter when it builds its commit list.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Descriptor for {@link MultiVersionFileSystemRepositoryConnector}.
 * <p>
 * This repository connector treats each subdirectory in the chosen input directory as an individual revision.
 **/
@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class MultiVersionFileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	/**
	 * Directories within the base directory that start with this prefix are not treated as revisions.
	 */
	/* package */ static final String COMMON_DIRECTORY_PREFIX = "common-";

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.MULTI_VERSION_FILE_SYSTEM);
		autoExpose();
	}

	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return MultiVersionFileSystemChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return MultiVersionFileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return MultiVersionFileSystemChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return MultiVersionFileSystemContentUpdater.class;
	}

	/** Returns the revision directory names in the given base directory. */
	public static List<String> getRevisionDirectoryNames(File baseDirectory) {
		// listFiles returns null when the base is not a directory or cannot be read, which is
		// mapped to an empty list here.
		File[] filesInDirectory = baseDirectory.listFiles(file -> file.isDirectory() && !file.isHidden());
		if (filesInDirectory == null) {
			return Collections.emptyList();
		}

		// Only names are returned and their order is unspecified; the connection sorts commits
		// itself after bucketing them.
		return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));
		// Fails when the base has no visible subdirectories at all.
		if (directoryNames.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}

		List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
		for (String name : directoryNames) {
			try {
				if (!FileSystemUtils.isSystemFileName(name) && !name.startsWith(COMMON_DIRECTORY_PREFIX)) {
					allCommits.add(new MultiVersionFileSystemCommit(name, defaultBranchName));
				}
			} catch (RepositoryException e) {
				throw new ConnectorValidationException(e);
			}
		}

		// Fails when every subdirectory was filtered out, e.g. a base containing only
		// "common-lib".
		if (allCommits.isEmpty()) {
			throw new ConnectorValidationException("No revisions/subdirectories found!");
		}

		// The earliest revision must have a timestamp of at least 2
		MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
		// The check applies to the parsed timestamp of the earliest commit, not to its directory
		// name, so later commits are not checked individually.
		if (firstCommit.getTimestamp() < 2) {
			throw new ConnectorValidationException("The timestamp of the directory \"" + firstCommit.getDirectoryName()
					+ "\"must be greater than 1.");
		}
	}
}
