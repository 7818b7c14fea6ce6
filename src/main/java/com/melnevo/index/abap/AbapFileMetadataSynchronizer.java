/*
 * Keeps the metadata index in step with the `.metadata` files of the token element index, driven
 * by the key delta of each run. `execute` first drops the metadata of deleted metadata files, then
 * reads the text of added or changed ones from the input index, parses each with `parseMetadata`
 * and writes all results in one call. Metadata is always keyed by the ABAP file path, which
 * `getAbapFilePath` derives by stripping the suffix, so removal and storage agree on keys.
 * `parseMetadata` is static and touches no index, so it can be tested on plain strings.
 */
package com.melnevo.index.abap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.gitbridge.abap.AbapFileMetadataManager;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapLanguageVersion;
import com.melnevo.index.metadata.abap.EAbapProgramType;
import com.melnevo.index.metadata.abap.ECompatibilityContract;
import com.melnevo.index.metadata.abap.EReleaseState;
import com.melnevo.index.metadata.abap.ReleaseContract;

/**
 * Reads the metadata files that the ABAP import writes next to each ABAP file ({@code <file>.metadata}, one
 * {@code key:value} line per field, see {@link AbapFileMetadataManager}) and stores their content as
 * {@link AbapFileMetadata} of the ABAP file in the {@link TokenElementMetadataIndex}.
 */
public class AbapFileMetadataSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The suffix of the metadata files. */
	private static final String METADATA_FILE_SUFFIX = ".metadata";

	/**
	 * Lists the paths added, changed or deleted in the token element index; only paths ending in
	 * the metadata suffix are handled here.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TokenElementMetadataIndex metadataIndex;

	@Override
	public void execute() throws StorageException {
		// Deletions are collected as ABAP file paths, the key the metadata is stored under, e.g.
		// "src/zfoo.abap.metadata" removes the metadata of "src/zfoo.abap".
		List<String> deletedFiles = new ArrayList<>();
		for (String path : delta.getDeletedKeysAsStrings()) {
			if (isMetadataFile(path)) {
				deletedFiles.add(getAbapFilePath(path));
			}
		}
		// Skips the index write when no metadata file was deleted.
		if (!deletedFiles.isEmpty()) {
			metadataIndex.removeMetadata(deletedFiles, AbapFileMetadata.class);
		}

		List<String> changedMetadataFiles = new ArrayList<>();
		for (String path : delta.getAddedOrChangedKeysAsStrings()) {
			if (isMetadataFile(path)) {
				changedMetadataFiles.add(path);
			}
		}
		// Returns before the index lookup and the write when no metadata file was added or
		// changed.
		if (changedMetadataFiles.isEmpty()) {
			return;
		}
		Map<String, BasicTokenElementInfo> elements = inputIndex.getTokenElementsByPath(changedMetadataFiles);
		List<AbapFileMetadata> metadata = new ArrayList<>();
		for (BasicTokenElementInfo element : elements.values()) {
			// The element's uniform path is the metadata file path, so it is stripped again to
			// name the ABAP file the metadata belongs to.
			metadata.add(parseMetadata(getAbapFilePath(element.getUniformPath()), element.getText()));
		}
		// All parsed metadata is written in a single call after every file has been parsed.
		metadataIndex.setMetadata(metadata);
	}

	/** Returns whether the path is the metadata file of an ABAP file. */
	private static boolean isMetadataFile(String path) {
		// Because `&&` short-circuits, `hasMetadataRelevance` is only asked about paths that
		// really had the suffix, e.g. "a.abap.metadata" checks "a.abap".
		return path.endsWith(METADATA_FILE_SUFFIX)
				&& AbapFileMetadataManager.hasMetadataRelevance(getAbapFilePath(path));
	}

	/** Returns the path of the ABAP file a metadata file belongs to. */
	private static String getAbapFilePath(String metadataFilePath) {
		return StringUtils.stripSuffix(metadataFilePath, METADATA_FILE_SUFFIX);
	}

	/** Parses the content of a metadata file. Unknown keys and malformed lines are skipped. */
	@VisibleForTesting
	static AbapFileMetadata parseMetadata(String abapFilePath, String content) {
		AbapFileMetadata metadata = new AbapFileMetadata(abapFilePath);
		String subObjectName = null;
		String subObjectType = null;
		ECompatibilityContract compatibilityContract = null;
		EReleaseState releaseState = null;
		boolean useInKeyUserApps = false;
		boolean useInSapCloudPlatform = false;
		boolean hasReleaseContract = false;
		for (String line : StringUtils.splitLinesAsList(content)) {
			// Splitting at the first colon keeps later colons in the value; `separator <= 0` skips
			// lines without a colon (-1) and lines with an empty key (0), such as ":x".
			int separator = line.indexOf(':');
			if (separator <= 0) {
				continue;
			}
			String key = line.substring(0, separator).strip();
			String value = line.substring(separator + 1).strip();
			// `NumberFormatException` from `parseLong` and the exception of `Enum.valueOf` both
			// extend `IllegalArgumentException`, so a bad value loses only its own field and the
			// remaining lines are still read.
			try {
				switch (key) {
				case "creationDate" -> metadata.setCreationDate(Long.parseLong(value));
				case "lastUpdateDateTime" -> metadata.setLastUpdateDateTime(Long.parseLong(value));
				case "originatingSystem" -> metadata.setOriginatingSystem(value);
				case "programType" -> metadata.setProgramType(EAbapProgramType.valueOf(value));
				case "languageVersion" -> metadata.setLanguageVersion(EAbapLanguageVersion.valueOf(value));
				case "authorizationGroup" -> metadata.setAuthorizationGroup(value);
				case "classCategory" -> metadata.setClassCategory(value);
				case "isRfcEnabled" -> metadata.setRfcEnabled(Boolean.parseBoolean(value));
				case "isGeneratedCode" -> metadata.setCodeIsGenerated(Boolean.parseBoolean(value));
				// Release contract fields go into locals because the `ReleaseContract` is built
				// once after the loop; any of these six keys sets the flag.
				case "compatibilityContract" -> {
					compatibilityContract = ECompatibilityContract.getCompatibilityContract(value);
					hasReleaseContract = true;
				}
				case "subObjectName" -> {
					subObjectName = value;
					hasReleaseContract = true;
				}
				case "subObjectType" -> {
					subObjectType = value;
					hasReleaseContract = true;
				}
				case "releaseState" -> {
					releaseState = EReleaseState.getReleaseStateFromName(value);
					hasReleaseContract = true;
				}
				case "useInKeyUserApps" -> {
					useInKeyUserApps = Boolean.parseBoolean(value);
					hasReleaseContract = true;
				}
				case "useInSapCloudPlatform" -> {
					useInSapCloudPlatform = Boolean.parseBoolean(value);
					hasReleaseContract = true;
				}
				default -> LOGGER.debug("Ignoring unknown key {} in metadata of {}", key, abapFilePath);
				}
			} catch (IllegalArgumentException e) {
				LOGGER.warn("Ignoring invalid value '{}' of {} in metadata of {}", value, key, abapFilePath);
			}
		}
		// A contract is attached only if at least one of its keys was read; absent ones stay null
		// or false, e.g. a file with only a releaseState line gets null sub-object name and type.
		if (hasReleaseContract) {
			metadata.setReleaseContract(new ReleaseContract(subObjectName, subObjectType, compatibilityContract,
					releaseState, useInKeyUserApps, useInSapCloudPlatform));
		}
		return metadata;
	}
}
