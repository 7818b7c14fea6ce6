package org.solmerio.engine.index.util;

import com.melnevo.core.utils.CSVParserBase;
import java.util.Arrays;
import java.util.List;

/**
 * Simple {@link CSVParserBase} that splits each row to a list of strings.
 */
public class CsvStringListParser extends CSVParserBase<List<String>> {

	/** the header row */
	private List<String> header = null;

	/** Create instance. */
	public CsvStringListParser(Configuration configuration) {
		super(configuration);
	}

	/** Returns the header row. */
	public List<String> getHeader() {
		// Fails unless rows were already parsed, so this is never called before processHeaderRow
		// has set the header.
		assertDataWasParsed();
		return header;
	}

	@Override
	protected void processHeaderRow(String[] header) {
		// The header row is kept apart from the data rows; the list is a fixed-size view backed by
		// the given array.
		this.header = Arrays.asList(header);
	}

	@Override
	protected List<String> mapRow(List<String> row) {
		return row;
	}

}
