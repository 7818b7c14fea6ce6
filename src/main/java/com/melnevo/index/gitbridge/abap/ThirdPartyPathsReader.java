package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.PrintWriter;

import org.solmerio.engine.abap.EThirdPartyObjectPathFields;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Reader for the paths of third-party ABAP objects. Reads elements from the specified XML table file and appends them as
 * CSV entries to the target writer.
 */
public class ThirdPartyPathsReader extends AbapExportXmlTableReaderBase<EThirdPartyObjectPathFields> {

	/** The target writer */
	private final PrintWriter writer;

	/** Constructor. */
	private ThirdPartyPathsReader(PrintWriter writer) {
		// Instances are only created through readFromZipAndWriteCsv, one per file read.
		super(EThirdPartyObjectPathFields.class);
		this.writer = writer;
	}

	/**
	 * Reads all third-party object paths from the given ZIP file and writes them as CSV to the given writer.
	 */
	public static void readFromZipAndWriteCsv(String inputFilename,
											  ZipFile zipFile, PrintWriter outputWriter) throws GitBridgeException {
		new ThirdPartyPathsReader(outputWriter).readRecords(zipFile, inputFilename);
	}

	@Override
	protected EThirdPartyObjectPathFields getRecordElement() {
		return EThirdPartyObjectPathFields.item;
	}

	@Override
	protected void processRecord() {
		// Writes one line per record in the order type;name;path. Values are not quoted, so a
		// semicolon inside a value would shift the columns, and a missing child prints as "null".
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJTYPE));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.OBJNAME));
		writer.print(";");
		writer.print(getChildText(EThirdPartyObjectPathFields.PATH));
		// A fixed "\n" keeps line endings the same on every platform.
		writer.print("\n");
	}
}
