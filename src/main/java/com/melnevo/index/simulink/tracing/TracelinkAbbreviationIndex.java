package com.melnevo.index.simulink.tracing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the system abbreviations of code generated from Simulink models. Generated code refers to model elements
 * in comments like {@code '<S1>/Gain'}; a header of the generated code lists the abbreviations, e.g.
 * {@code '<Root>' : 'model'} and {@code '<S1>' : 'model/Subsystem'}. The abbreviations are stored by the path of the
 * file listing them and apply to the code files in its directory and below.
 */
@Index(name = TracelinkAbbreviationIndex.INDEX_NAME, options = EStorageOption.BRANCHED, valueClasses = {
		HashMap.class, String.class })
public class TracelinkAbbreviationIndex extends SerializationBasedValueIndexBase<HashMap<String, String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-tracelink-abbreviations";

	/** The abbreviation of the model itself. */
	public static final String ROOT_ABBREVIATION = "<Root>";

	/** Matches references to model elements in generated code; group 1 is the abbreviation, group 2 the rest. */
	public static final Pattern TRACE_REFERENCE_PATTERN = Pattern.compile("'(<(?:Root|S\\d+)>)(/[^'\\n]*)?'");

	/** Constructor. */
	public TracelinkAbbreviationIndex(IStore store) {
		super(store);
	}

	/** Stores the abbreviations listed in the given files. */
	public void setAbbreviations(PairList<String, HashMap<String, String>> abbreviationsByFile)
			throws StorageException {
		setValues(abbreviationsByFile);
	}

	/** Removes the abbreviations listed in the given files. */
	public void removeAbbreviations(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns all files listing abbreviations, with their abbreviations. */
	public PairList<String, HashMap<String, String>> getAllAbbreviations() throws StorageException {
		return getAllEntries();
	}

	/**
	 * Returns the abbreviations that apply to the code file: those listed in a file in its directory or, if there is
	 * none, in the nearest parent directory. {@code null} if none apply.
	 */
	public @Nullable Map<String, String> getAbbreviationsForCodeFile(String uniformPath) throws StorageException {
		PairList<String, HashMap<String, String>> all = getAllAbbreviations();
		String header = findListingFile(all.extractFirstList(), uniformPath);
		if (header == null) {
			return null;
		}
		return all.getSecond(all.indexOfFirst(header).orElseThrow());
	}

	/**
	 * Returns the file (among the given files listing abbreviations) whose abbreviations apply to the code file: the
	 * one in the code file's directory or, if there is none, in the nearest parent directory.
	 */
	public static @Nullable String findListingFile(Collection<String> listingFiles, String codeFile) {
		String directory = codeFile;
		do {
			directory = UniformPathUtils.getParentPath(directory);
			for (String listingFile : listingFiles) {
				if (directory.equals(UniformPathUtils.getParentPath(listingFile))) {
					return listingFile;
				}
			}
		} while (!directory.isEmpty());
		return null;
	}

	/**
	 * Resolves a reference to the qualified name of the model element, e.g. {@code <S1>} and "/Gain" to
	 * "model/Subsystem/Gain"; {@code null} if the abbreviation is unknown.
	 */
	public static @Nullable String resolve(Map<String, String> abbreviations, String abbreviation,
			@Nullable String rest) {
		String system = abbreviations.get(abbreviation);
		if (system == null) {
			return null;
		}
		return system + (rest == null ? "" : rest);
	}

	/**
	 * Returns for each line of generated code (index 0 is line 1) the qualified name of the model element the line
	 * belongs to: a line referencing an element starts the code of that element, which lasts until the next line
	 * with a reference. Lines before the first reference belong to no element ({@code null}).
	 */
	public static List<@Nullable String> determineTracedElements(String text, Map<String, String> abbreviations) {
		List<@Nullable String> result = new ArrayList<>();
		String current = null;
		for (String line : text.split("\n", -1)) {
			Matcher matcher = TRACE_REFERENCE_PATTERN.matcher(line);
			if (matcher.find()) {
				String resolved = resolve(abbreviations, matcher.group(1), matcher.group(2));
				if (resolved != null) {
					current = resolved;
				}
			}
			result.add(current);
		}
		return result;
	}
}
