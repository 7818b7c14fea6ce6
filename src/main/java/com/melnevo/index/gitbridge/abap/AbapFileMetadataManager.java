package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.ReleaseContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the add, modification, move and delete of the metadata files that
 * contain the metadata of the ABAP files
 */
public class AbapFileMetadataManager {

	private static final Logger LOGGER = LogManager.getLogger();
	private final ZipToGitImporter zipToGitImporter;

	public AbapFileMetadataManager(ZipToGitImporter zipToGitImporter) {
		this.zipToGitImporter = zipToGitImporter;
	}

	/**
	 * Derives the name of the metadata file for the given file.
	 *
	 * @param file a file path to derive metadata file name for
	 * @return the file path of the metadatafile relative to the worktree.
	 */
	public static String deriveMetadataFileNameForFile(String file) {
		// Only these three extensions get a sidecar; for example "a/b.abap" maps to
		// "a/b.abap.metadata".
		if (!file.endsWith(".abap_ddic") && !file.endsWith(".abap_cds") && !file.endsWith(".abap")) {
			// no abap or ddic file, so no metadata file
			return null;
		}
		return file + ".metadata";
	}

	/**
	 * Add, delete, modify or move the metadata files for the corresponding abap
	 * files in the work tree of the Git repository
	 * 
	 * @throws GitBridgeException if the metadata could not be set
	 */
	public void updateMetadataFilesInGitRepo(ZipToGitImporter.IntroducedGitChanges gitChanges, ObjectMetaData objectMetaData) throws GitBridgeException {
		// Moves run first so a renamed file's metadata follows it before deletions and additions
		// are applied.
		if (gitChanges.hasMoves()) {
			gitChanges.movedFiles().forEach(this::moveMetadataFileInGit);
		}
		if (gitChanges.hasDeletions()) {
			List<String> metadataFilesToDelete = new ArrayList<>();
			for (String file : gitChanges.deletedFiles()) {
				// This check repeats the null rule of deriveMetadataFileNameForFile, so the null
				// test below never fires for relevant files.
				if (!hasMetadataRelevance(file)) {
					continue;
				}
				String metadataFile = AbapFileMetadataManager.deriveMetadataFileNameForFile(file);
				if (metadataFile != null) {
					metadataFilesToDelete.add(metadataFile);
				}
			}
			zipToGitImporter.delete(metadataFilesToDelete, true);
		}
		if (gitChanges.hasAdditionsAndModifications()) {
			createAndAddMetadataFilesToGit(gitChanges.addedAndChangedFiles(), objectMetaData);
		}
	}

	/** Move the metadata file for the provided file from one location to a new one */
	private void moveMetadataFileInGit(String oldFile, String newFile) {
		String sourceMetadataFileName = deriveMetadataFileNameForFile(oldFile);
		String destinationMetadataFileName = deriveMetadataFileNameForFile(newFile);
		if (sourceMetadataFileName == null || destinationMetadataFileName == null) {
			return;
		}
		try {
			// A failed move is only logged, so the rest of the metadata update still runs.
			zipToGitImporter.move(sourceMetadataFileName, destinationMetadataFileName, true);
		} catch (GitBridgeException e) {
			LOGGER.warn("File " + oldFile + " has moved to " + newFile + " but could not move metadata file "
					+ sourceMetadataFileName + " to new one " + destinationMetadataFileName + ". " + e.getMessage(), e);
		}
	}

	/** Get whether the path is relevant for metadata */
	public static boolean hasMetadataRelevance(String file) {
		return file.endsWith(".abap") || file.endsWith(".abap_ddic") || file.endsWith(".abap_cds");
	}

	/**
	 * Create metadata file for each of the provided files and add to Git
	 * repository.
	 */
	public boolean createAndAddMetadataFilesToGit(List<String> abapFilePaths, ObjectMetaData objectMetaData) throws GitBridgeException {
		// Without export metadata nothing is written and false is returned without touching Git.
		if (objectMetaData == null) {
			return false;
		}
		List<String> createdFiles = new ArrayList<>();
		for (String path : abapFilePaths) {
			if (!AbapFileMetadataManager.hasMetadataRelevance(path)) {
				// only abap, ddic and cds files have metadata
				continue;
			}
			// Metadata is keyed by the zip entry path, so the worktree path gets the sources
			// prefix added back.
			AbapFileMetadata abapFileMetadata = objectMetaData.getMetadataForObject(AbapGitImporterUtils.ABAP_SOURCES_PREFIX + path);
			if (abapFileMetadata == null) {
				continue;
			}
			String metadataFile = createNewMetadataFile(abapFileMetadata, path);
			if (metadataFile != null) {
				createdFiles.add(metadataFile);
			}
		}
		return zipToGitImporter.add(createdFiles);
	}

	/**
	 * Writes the metadata file for the given abap file into the work tree and
	 * returns its path, or null if it could not be created.
	 */
	private String createNewMetadataFile(AbapFileMetadata metadata, String filePath) {
		try {
			// Optional values are written only when present; the two flags always end the file,
			// and the last line has no trailing newline.
			String stringBuilder = "creationDate:" + metadata.getCreationDate() + "\n" +
					"lastUpdateDateTime:" + metadata.getLastUpdateDateTime() + "\n";
			if (metadata.getOriginatingSystem() != null) {
				stringBuilder += "originatingSystem:" + metadata.getOriginatingSystem() + "\n";
			}
			if (metadata.getProgramType() != null) {
				stringBuilder += "programType:" + metadata.getProgramType() + "\n";
			}
			if (metadata.getLanguageVersion() != null) {
				stringBuilder += "languageVersion:" + metadata.getLanguageVersion() + "\n";
			}
			if (metadata.getAuthorizationGroup() != null) {
				stringBuilder += "authorizationGroup:" + metadata.getAuthorizationGroup() + "\n";
			}
			if (metadata.getReleaseContract() != null) {
				stringBuilder += buildValuesFromReleaseContract(metadata.getReleaseContract());
			}
			if (metadata.getClassCategory() != null) {
				stringBuilder += "classCategory:" + metadata.getClassCategory() + "\n";
			}
			stringBuilder += "isRfcEnabled:" + metadata.isRfcEnabled() + "\n" +
					"isGeneratedCode:" + metadata.isCodeGenerated();
			// The content is built before the target name is checked, so irrelevant paths return
			// null without writing anything.
			String metadataFile = deriveMetadataFileNameForFile(filePath);
			if (metadataFile == null) {
				return null;
			}
			File file = new File(zipToGitImporter.getWorkTree(), metadataFile);
			Files.writeString(file.toPath(), stringBuilder);

			return metadataFile;
		} catch (IOException e) {
			// IO failures skip this file only; the other metadata files are still added.
			LOGGER.error("Could not create metadata file for " + filePath + ". " + e.getMessage(), e);
			return null;
		}

	}

	/** Add values from release contract */
	private static String buildValuesFromReleaseContract(ReleaseContract releaseContract) {
		String result = "";
		if (releaseContract.getCompatibilityContract() != null) {
			result += "compatibilityContract:" + releaseContract.getCompatibilityContract().getId() + "\n";
		}
		if (releaseContract.getSubObjectName() != null) {
			result += "subObjectName:" + releaseContract.getSubObjectName() + "\n";
		}
		if (releaseContract.getSubObjectType() != null) {
			result += "subObjectType:" + releaseContract.getSubObjectType() + "\n";
		}
		if (releaseContract.getReleaseState() != null) {
			result += "releaseState:" + releaseContract.getReleaseState() + "\n";
		}
		// Both flags are always written and each line ends in a newline, so the following
		// classCategory line starts cleanly.
		result += "useInKeyUserApps:" + releaseContract.isUseInKeyUserApps() + "\n" +
				"useInSapCloudPlatform:" + releaseContract.isUseInSapCloudPlatform() + "\n";
		return result;
	}
}
