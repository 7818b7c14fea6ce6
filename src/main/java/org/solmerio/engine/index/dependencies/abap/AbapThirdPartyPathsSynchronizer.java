package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import eu.galriro.check.framework.abap.EAbapObjectType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import com.melnevo.core.utils.CSVParserBase;
import org.solmerio.engine.index.util.CsvStringListParser;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is a step that synchronizes a {@link AbapThirdPartyPathsIndex} with all .objectpaths files in a
 * {@link BasicTokenElementIndex}
 */
public class AbapThirdPartyPathsSynchronizer extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** File extension of objectPaths files */
	public static final String OBJECT_PATHS_FORMAT_FILE_EXTENSION = ".objectpaths";
	/**
	 * Directory in which objectPaths files lie. The file name is the {@link EAbapObjectType} they describe.
	 */
	public static final String OBJECT_PATHS_DIRECTORY = "objectPaths/";

	/** Matches all the objectPaths file names found in a {@link BasicTokenElementIndex}'s file tree. */
	private static final Pattern OBJECT_PATHS_FILE_PATTERN = Pattern
			.compile(OBJECT_PATHS_DIRECTORY + "([^.]+)" + OBJECT_PATHS_FORMAT_FILE_EXTENSION);

	/**
	 * Checks whether the given document is an objectPaths file, i.e. it has the objectPaths extension, lies in the
	 * objectPaths directory and its content starts with the title line.
	 */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, byte[] contents) {
		// The cheap checks on language and extension run before the prefix test and the regex, so
		// most documents are rejected without scanning their contents.
		return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)
				&& ByteArrayUtils.isPrefix(StringUtils.stringToBytes(OBJECT_PATHS_FORMAT_TITLE_LINE), contents)
				&& OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	/**
	 * Checks whether the given document is an objectPaths file, i.e. it has the objectPaths extension, lies in the
	 * objectPaths directory and its content starts with the title line.
	 */
	public static boolean isAbapThirdPartyPathsFile(ELanguage language, String uniformPath, String contents) {
		// Same rule as the byte variant; both must be kept in step so the two callers agree on
		// what counts as an objectPaths file.
		return ELanguage.LINE == language && uniformPath.endsWith(OBJECT_PATHS_FORMAT_FILE_EXTENSION)
				&& contents.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE)
				&& OBJECT_PATHS_FILE_PATTERN.matcher(uniformPath).matches();
	}

	/** Title line with which each objectPaths file starts. */
	public static final String OBJECT_PATHS_FORMAT_TITLE_LINE = "Melnevo object name to path format v1.";
	/** Columns headers separated with default delimiter */
	public static final String OBJECT_PATHS_FILE_COLUMNS_HEADER = "OBJTYPE;OBJNAME;PATH";

	/** The delta specifying the objectPaths files to be synced */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta delta;

	/** We need the contents of the .objectPaths files */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex inputIndex;

	/** We need the current {@link AbapThirdPartyPathsIndex} so we can update it */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private AbapThirdPartyPathsIndex thirdPartyPathsIndex;

	@Override
	public void execute() throws StorageException {
		// Keys outside the objectPaths directory, or whose file name is not an EAbapObjectType
		// name, are dropped here, so they never touch the paths index.
		Map<EAbapObjectType, String> addedOrChangedObjectPathFiles = filterObjectPathFiles(
				delta.getAddedOrChangedKeysAsStrings());
		Map<EAbapObjectType, String> deletedObjectPathFiles = filterObjectPathFiles(delta.getDeletedKeysAsStrings());

		// We first handle the deletion of obsolete objectPaths files
		thirdPartyPathsIndex.removeEntriesForObjectTypes(deletedObjectPathFiles.keySet());

		// A SolmeRioException from one file is only logged, and the remaining files are still
		// processed in this run.
		for (Map.Entry<EAbapObjectType, String> newFile : addedOrChangedObjectPathFiles.entrySet()) {
			EAbapObjectType objectPathsFileObjectType = newFile.getKey();
			String objectPathsFileUniformPath = newFile.getValue();
			try {
				processObjectPathsFile(objectPathsFileObjectType, objectPathsFileUniformPath);
			} catch (SolmeRioException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Replaces all index entries of one object type with the rows of its file: keys absent from
	 * the file are removed, all others are overwritten.
	 */
	private void processObjectPathsFile(EAbapObjectType objectPathsFileObjectType, String objectPathsFileUniformPath)
			throws SolmeRioException {
		/* we track the values that need removal */
		Set<String> keysToDelete = new HashSet<>(thirdPartyPathsIndex.getAllKeysForType(objectPathsFileObjectType));
		PairList<String, String> newValues = new PairList<>();

		String fileContent = inputIndex.getValue(objectPathsFileUniformPath).getText();
		// assert this and the column headers are present for .objectpaths files. This should otherwise be caught by
		// isAbapThirdPartyPathsFile
		CCSMAssert.isTrue(fileContent.startsWith(OBJECT_PATHS_FORMAT_TITLE_LINE),
				"ObjectPaths starts with wrong title " + objectPathsFileUniformPath);
		CsvStringListParser csvParser = new CsvStringListParser(
				new CSVParserBase.Configuration().setCommentLinePattern("^" + OBJECT_PATHS_FORMAT_TITLE_LINE));
		csvParser.parseAndWrapExceptions(new StringReader(fileContent));
		CCSMAssert.isTrue(csvParser.getHeader().equals(Arrays.asList(OBJECT_PATHS_FILE_COLUMNS_HEADER.split(";"))),
				"ObjectPaths starts with wrong column headers " + objectPathsFileUniformPath);
		// Physical line numbering for log messages: the first data row is reported as line 3.
		int currentLineNumber = 2; // 2 to account for title line and column headers
		for (List<String> lineParts : csvParser) {
			currentLineNumber++;
			if (!sanityCheckObjectPathsFileLine(lineParts, objectPathsFileObjectType, objectPathsFileUniformPath,
					currentLineNumber)) {
				// Invalid rows are skipped, so their keys stay in keysToDelete and any earlier
				// entry for them is removed.
				continue;
			}

			// Column 1 is the object name; the object type comes from the file name, which the
			// sanity check has confirmed matches column 0.
			String key = AbapThirdPartyPathsIndex.buildKey(objectPathsFileObjectType, lineParts.get(1));
			String value = lineParts.get(2); // path

			// Duplicate object names in one file both land in newValues; which path wins depends
			// on how setValues handles repeated keys.
			keysToDelete.remove(key);
			newValues.add(key, value);
		}

		// Removal runs before setting new values; a key is never in both sets, since every key
		// added to newValues was removed from keysToDelete.
		thirdPartyPathsIndex.removeValues(keysToDelete);
		thirdPartyPathsIndex.setValues(newValues);
	}

	/**
	 * Checks whether the line parts are sensible: the number of columns matches the header (3 columns) and the object
	 * type matches the type as inferred from the file's name.
	 */
	private static boolean sanityCheckObjectPathsFileLine(List<String> lineParts,
			EAbapObjectType objectPathsFileObjectType, String objectPathsFileUniformPath, int lineNumber) {
		// Three columns match OBJTYPE;OBJNAME;PATH; shorter rows would make get(1) or get(2)
		// throw.
		if (lineParts.size() != 3) {
			LogManager.getLogger().error("Line " + lineNumber + " in " + objectPathsFileUniformPath
					+ " does not have 3 columns. Ignoring line.");
			return false;
		}
		// The comparison is case-sensitive against the enum constant name.
		if (!objectPathsFileObjectType.name().equals(lineParts.get(0))) {
			LogManager.getLogger()
					.error("ObjectType in line " + lineNumber + " in " + objectPathsFileUniformPath
							+ " does not match type in filename. Ignoring line.");
			return false;
		}
		return true;
	}

	/**
	 * Returns a subset of the given file paths which lie in the
	 * {@link AbapThirdPartyPathsSynchronizer#OBJECT_PATHS_DIRECTORY}, along with their extracted
	 * {@link EAbapObjectType}.
	 */
	private static Map<EAbapObjectType, String> filterObjectPathFiles(List<String> filePaths) {
		// Keyed by object type, so each type may have only one objectPaths file per delta list.
		Map<EAbapObjectType, String> objectPathsFiles = new HashMap<>();
		for (String filePath : filePaths) {
			Matcher matcher = OBJECT_PATHS_FILE_PATTERN.matcher(filePath);
			if (!matcher.matches()) {
				continue;
			}
			// The captured group is the file name without the extension, e.g.
			// objectPaths/CLAS.objectpaths yields CLAS.
			EAbapObjectType objectType = EnumUtils.valueOf(EAbapObjectType.class, matcher.group(1));

			if (objectType == null) {
				LogManager.getLogger()
						.warn("Could not determine object type from filename " + filePath + ". Ignoring file.");
				continue;
			}

			CCSMAssert.isFalse(objectPathsFiles.containsKey(objectType),
					() -> "Two objectPathsFiles for type " + objectType + ": " + objectPathsFiles.get(objectType)
							+ " and " + filePath);
			objectPathsFiles.put(objectType, filePath);
		}
		return objectPathsFiles;
	}

}
