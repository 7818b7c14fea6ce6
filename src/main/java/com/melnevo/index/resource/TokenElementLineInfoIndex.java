package com.melnevo.index.resource;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores for each file what coverage and path matching need about its lines: the line structure of the raw content,
 * whether it is test code, and the data to adjust line coverage to its code.
 */
@Index(name = TokenElementLineInfoIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED },
		valueClasses = TokenElementLineInfoIndex.LineInfo.class)
public class TokenElementLineInfoIndex extends SerializationBasedValueIndexBase<TokenElementLineInfoIndex.LineInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "token-element-line-info";

	/** Constructor. */
	public TokenElementLineInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the line infos of the files. */
	public void setLineInfos(PairList<String, LineInfo> lineInfos) throws StorageException {
		setValues(lineInfos);
	}

	/** Removes the line infos of the files. */
	public void removeLineInfos(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the number of lines of the file, if known. */
	public Optional<Integer> getLineCount(String uniformPath) throws StorageException {
		return Optional.ofNullable(getValue(uniformPath)).map(LineInfo::lineCount);
	}

	/** Returns for each known file whether it is test code. */
	public Map<String, Boolean> getTestCodeByPaths(List<String> uniformPaths) throws StorageException {
		Map<String, Boolean> result = new HashMap<>();
		List<@Nullable LineInfo> lineInfos = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			LineInfo lineInfo = lineInfos.get(i);
			if (lineInfo != null) {
				result.put(uniformPaths.get(i), lineInfo.testCode());
			}
		}
		return result;
	}

	/** Returns the data to adjust the line coverage of the file, if known. */
	public Optional<CoverageAdjustmentData> getCoverageAdjustmentData(String uniformPath) throws StorageException {
		return Optional.ofNullable(getValue(uniformPath)).map(LineInfo::coverageAdjustmentData);
	}

	/** Returns the data to adjust the line coverage of the files (an element is {@code null} if unknown). */
	public List<@Nullable CoverageAdjustmentData> getCoverageAdjustmentData(List<String> uniformPaths)
			throws StorageException {
		List<@Nullable CoverageAdjustmentData> result = new ArrayList<>();
		for (LineInfo lineInfo : getValues(uniformPaths)) {
			result.add(lineInfo == null ? null : lineInfo.coverageAdjustmentData());
		}
		return result;
	}

	/** Returns the converter between offsets and lines of the raw content of the file, if known. */
	public Optional<LineOffsetConverter> getRawLineOffsetConverter(UniformPath uniformPath) throws StorageException {
		LineInfo lineInfo = getValue(uniformPath.toString());
		if (lineInfo == null) {
			return Optional.empty();
		}
		// a text with the same line starts and length converts the same way as the raw content
		StringBuilder text = new StringBuilder(" ".repeat(lineInfo.textLength()));
		for (int i = 1; i < lineInfo.lineStarts().length; i++) {
			text.setCharAt(lineInfo.lineStarts()[i] - 1, '\n');
		}
		return Optional.of(new LineOffsetConverter(text.toString()));
	}

	/**
	 * The line info of a file.
	 *
	 * @param lineCount              the number of lines
	 * @param lineStarts             the offsets at which the lines of the raw content start
	 * @param textLength             the length of the raw content
	 * @param testCode               whether the file is test code
	 * @param coverageAdjustmentData the data to adjust line coverage to the code, if the file has code
	 */
	public record LineInfo(int lineCount, int[] lineStarts, int textLength, boolean testCode,
			@Nullable CoverageAdjustmentData coverageAdjustmentData) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Creates the line info of the raw content. */
		public static LineInfo of(String rawContent, boolean testCode,
				@Nullable CoverageAdjustmentData coverageAdjustmentData) {
			LineOffsetConverter converter = new LineOffsetConverter(rawContent);
			int[] lineStarts = new int[converter.getLineCount()];
			for (int i = 0; i < lineStarts.length; i++) {
				lineStarts[i] = converter.getOffset(i + 1);
			}
			return new LineInfo(lineStarts.length, lineStarts, rawContent.length(), testCode, coverageAdjustmentData);
		}
	}
}
